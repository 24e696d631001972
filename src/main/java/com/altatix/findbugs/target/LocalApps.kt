/*
 * Finds HTTP apps listening on this machine by reading the kernel's socket tables under /proc,
 * keeping loopback or all-address listeners, then asking each port whether it answers HTTP. Socket
 * inodes are matched against every process's open descriptors to find the owning pid, its command
 * line and its working directory. find with a folder filters and orders the apps for a caller, and
 * watch re-runs a snapshot every two seconds and emits only when the list changes.
 */
package com.altatix.findbugs.target

import com.altatix.client.response.DeviceResponse
import com.altatix.runner.device.PhysicalDevices
import com.altatix.runner.device.Simulators
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** A program listening on a loopback port that answers HTTP. */
data class LocalApp(val url: String = "", val port: Int = 0, val pid: Long? = null, val command: String? = null, val cwd: String? = null)

/** Finds the local HTTP apps: listening loopback ports read from /proc, each asked whether it speaks HTTP. */
object LocalApps {
    fun find(): List<LocalApp> {
        // Owners are worked out once for the whole scan.
        val owners = owners()
        // Ports are probed one by one, each taking up to 300 ms to connect and 1 s to answer.
        return listening().filter(::speaksHttp).map { port ->
            val pid = owners[port]
            LocalApp("http://127.0.0.1:$port", port, pid,
                pid?.let { read(Path.of("/proc/$it/cmdline"))?.replace('\u0000', ' ')?.trim() },
                pid?.let { runCatching { Files.readSymbolicLink(Path.of("/proc/$it/cwd")).toString() }.getOrNull() })
        }
    }

    /** The apps but the [avoid] ports and the app's own origins; those of the folder or named by [pidNames] first, labelled so. */
    fun find(root: Path?, origins: List<String>, avoid: Set<Int>, pidNames: Map<Long, String>): List<LocalApp> {
        val skip = avoid + ports(origins)
        return find().filter { it.port !in skip }
            .map { app -> app.pid?.let(pidNames::get)?.let { app.copy(command = it) } ?: app }
            .sortedBy { app -> if (app.pid in pidNames || (root != null && app.cwd?.let(Path::of)?.startsWith(root) == true)) 0 else 1 }
    }

    fun all(folder: Path?, avoid: Set<Int>): List<LocalApp> = find(folder, emptyList(), avoid, emptyMap())

    /** The apps again every two seconds, sent when they change. */
    fun watch(workingDirectory: Path?, origins: () -> List<String>, avoid: Set<Int>, snapshot: suspend (Set<Int>) -> List<LocalApp>): Flow<List<LocalApp>> = flow {
        while (true) {
            // origins is asked again on each pass, so ports the app starts serving later are
            // skipped too.
            emit(snapshot(avoid + ports(origins())))
            delay(2_000)
        }
    }.distinctUntilChanged()

    private fun ports(origins: List<String>): List<Int> = origins.mapNotNull { runCatching { URI(it).port }.getOrNull()?.takeIf { port -> port > 0 } }

    /** Ports in LISTEN state on 127.0.0.1, ::1 or every address, from /proc/net/tcp and tcp6. */
    private fun listening(): List<Int> = sockets().keys.sorted()

    // port -> socket inode, for every listening socket reachable over loopback.
    private fun sockets(): Map<Int, String> = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { table ->
        read(Path.of(table)).orEmpty().lines().drop(1).mapNotNull { line ->
            val cells = line.trim().split(Regex("\\s+"))
            // Field 4 is the socket state, where 0A is LISTEN, and field 10 is the socket inode.
            if (cells.size < 10 || cells[3] != "0A") return@mapNotNull null
            // The local address field is hex address and hex port joined by ':'.
            val (address, port) = cells[1].split(':')
            if (address !in LOOPBACK) return@mapNotNull null
            // The port is hex, so 0BB8 gives 3000.
            port.toInt(16) to cells[9]
        }
    }.toMap()

    // port -> pid, by the socket inodes each process holds open (only our own processes are readable).
    private fun owners(): Map<Int, Long> {
        // Keyed by the link text a socket descriptor shows in /proc/<pid>/fd.
        val ports = sockets().entries.associate { (port, inode) -> "socket:[$inode]" to port }
        val found = HashMap<Int, Long>()
        for (proc in Path.of("/proc").listDirectoryEntries().filter { it.name.all(Char::isDigit) }) {
            // Processes whose descriptors cannot be read are skipped.
            val fds = runCatching { proc.resolve("fd").listDirectoryEntries() }.getOrNull() ?: continue
            for (fd in fds) {
                val port = ports[runCatching { Files.readSymbolicLink(fd).toString() }.getOrNull()] ?: continue
                // The first process found holding a port keeps it, so a socket shared by several
                // processes gets one pid.
                found.putIfAbsent(port, proc.name.toLong())
            }
        }
        return found
    }

    private fun speaksHttp(port: Int): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port), 300)
            socket.soTimeout = 1_000
            socket.getOutputStream().write("GET / HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            // Any reply starting with "HTTP/" counts; a refused connection, a timeout or other
            // bytes give false.
            String(socket.getInputStream().readNBytes(5)) == "HTTP/"
        }
    }.getOrDefault(false)

    private fun read(file: Path): String? = runCatching { Files.readString(file) }.getOrNull()

    // 127.0.0.1 and 0.0.0.0 in tcp; ::1, :: and ::ffff:127.0.0.1 (Java's dual-stack sockets) in tcp6, as /proc writes them.
    private val LOOPBACK = setOf("0100007F", "00000000", "00000000000000000000000001000000", "00000000000000000000000000000000", "0000000000000000FFFF00000100007F")
}

/** The devices flows can run on: Android devices that adb lists, and booted iOS simulators. */
object LocalTargets {
    /**
     * Android devices are all taken as adb lists them; iOS simulators only when booted.
     */
    suspend fun devices(): List<DeviceResponse> =
        PhysicalDevices().android() + Simulators().ios().filter { it.state == "booted" }
}
