/*
 * Lists the listening and established TCP sockets of a set of processes, read either from Linux's
 * /proc tables or from the output of macOS nettop. It also maps host ports that running Docker
 * containers publish to the containers' names. Both readers return the same Connection records, so
 * the sampler can use whichever this machine has. ProcConnections must first collect socket inodes
 * from each pid's descriptor links, then scan the tcp and tcp6 tables for rows with those inodes.
 */
package com.altatix.livewire.net

import com.altatix.docker.DockerManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** A TCP socket of a process: listening on [localPort], or connected from it to [remoteHost]:[remotePort]. */
data class Connection(val pid: Long, val localPort: Int, val remoteHost: String, val remotePort: Int, val listening: Boolean)

/** The TCP sockets of given processes as Linux shows them in /proc. */
object ProcConnections {
    val available: Boolean get() = Files.isReadable(Path.of("/proc/net/tcp"))

    fun read(pids: Set<Long>): List<Connection> {
        // Sockets are matched to processes through the inodes their descriptors name.
        val owner = HashMap<String, Long>()
        pids.forEach { pid ->
            runCatching {
                // A pid that has exited, or whose fd folder cannot be read, is skipped by
                // runCatching; a link such as socket:[12345] records inode 12345 for that pid.
                Files.list(Path.of("/proc/$pid/fd")).use { fds ->
                    fds.forEach { fd -> runCatching { Files.readSymbolicLink(fd).toString() }.getOrNull()?.takeIf { it.startsWith("socket:[") }?.let { owner[it.substring(8).trimEnd(']')] = pid } }
                }
            }
        }
        // The header row of each table is dropped, and a table that cannot be read gives no rows.
        return listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { file ->
            runCatching { Files.readAllLines(Path.of(file)).drop(1) }.getOrDefault(emptyList()).mapNotNull { line ->
                val f = line.trim().split(Regex("\\s+"))
                // After splitting on whitespace, field 9 is the inode, so rows owned by processes
                // outside the set are dropped here.
                val pid = owner[f.getOrNull(9)] ?: return@mapNotNull null
                // State 0A is LISTEN, 01 ESTABLISHED; the others are on their way in or out.
                if (f[3] != "0A" && f[3] != "01") return@mapNotNull null
                val remote = f[2].split(':')
                // Addresses are HEXADDR:HEXPORT and ports are read in base 16, so 1F90 gives 8080;
                // only the remote address is turned into a host.
                Connection(pid, f[1].substringAfter(':').toInt(16), host(remote[0]), remote[1].toInt(16), f[3] == "0A")
            }
        }
    }

    // /proc writes addresses as little-endian hex words.
    private fun host(hex: String): String {
        // Each 8-digit word has its byte order reversed, so 0100007F becomes the bytes 127, 0, 0,
        // 1.
        val bytes = hex.chunked(8).flatMap { word -> word.chunked(2).reversed() }.map { it.toInt(16) }
        // Four bytes form IPv4. Sixteen bytes that begin with ten zeros and then 255, 255 are an
        // IPv4-mapped address, printed as their last four bytes. All other addresses become eight
        // unpadded hex groups, so ::1 reads 0:0:0:0:0:0:0:1.
        return if (bytes.size == 4) bytes.joinToString(".")
        else if (bytes.take(12) == List(10) { 0 } + listOf(255, 255)) bytes.drop(12).joinToString(".")
        else bytes.chunked(2).joinToString(":") { "%x".format(it[0] * 256 + it[1]) }
    }
}

/** macOS's nettop, which lists each process's sockets without root; absent elsewhere. */
class NettopConnections(private val nettop: Path = Path.of("/usr/bin/nettop")) {
    val available: Boolean get() = Files.isExecutable(nettop)

    fun read(pids: Set<Long>): List<Connection> {
        // A single sample is asked for, so the command ends and readLines returns; its stderr is
        // merged into the output that is parsed.
        val process = ProcessBuilder(nettop.toString(), "-L", "1", "-m", "tcp", "-n", "-P", "-J", "state").redirectErrorStream(true).start()
        // This holds the pid of the latest process line for the socket lines after it; 0 when that
        // line's suffix is not a number.
        var pid = 0L
        // Process lines end in ".<pid>"; socket lines follow as "tcp4 local<->remote,state".
        return process.inputStream.bufferedReader().readLines().mapNotNull { line ->
            val first = line.substringBefore(',')
            if ("<->" !in first) { pid = first.substringAfterLast('.').toLongOrNull() ?: 0; return@mapNotNull null }
            if (pid !in pids) return@mapNotNull null
            // The protocol word before the first space is dropped, and the rest is split into its
            // local and remote ends.
            val (local, remote) = first.substringAfter(' ').split("<->")
            fun port(end: String) = end.takeLastWhile { it.isDigit() }.toIntOrNull() ?: 0
            // The host drops the trailing digits and the one separator before them. A socket
            // counts as listening when "Listen" appears anywhere in its line.
            Connection(pid, port(local), remote.dropLastWhile { it.isDigit() }.dropLast(1), port(remote), "Listen" in line)
        }.also { process.waitFor() }
    }
}

/** The host ports that running containers publish, by container name. */
object DockerContainers {
    private val docker = DockerManager()
    private val PUBLISHED = Regex(":(\\d+)->")

    /**
     * Blocks the calling thread until the inventory returns; when two containers publish the same
     * port, toMap keeps the later one.
     */
    fun ports(): Map<Int, String> = runBlocking {
        // The inventory is taken for the working directory, since an empty path made absolute
        // resolves to it.
        val inventory = docker.inventory(Path.of("").toAbsolutePath())
        inventory.containers.filter { it.state == "running" }
            .flatMap { c -> PUBLISHED.findAll(c.ports).map { it.groupValues[1].toInt() to c.name }.toList() }.toMap()
    }
}
