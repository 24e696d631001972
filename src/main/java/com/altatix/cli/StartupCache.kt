package com.altatix.cli

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.concurrent.TimeUnit

/**
 * The startup record — a small file on disk that helps wtf start up faster.
 *
 * The record is an ahead-of-time cache written by a separate run of the
 * program, started with `-XX:AOTCacheOutput` in its hidden [WARM] mode.
 * It is keyed on the runtime, the JVM arguments and the jars on the class
 * path, so a record made for anything else is seen as stale.
 */
class StartupCache(
    data: Path,
    private val java: Path? = ProcessHandle.current().info().command().map { Path.of(it) }.orElse(null),
    private val classpath: String = System.getProperty("java.class.path").orEmpty(),
    private val arguments: List<String> = ManagementFactory.getRuntimeMXBean().inputArguments,
    private val runtime: String = System.getProperty("java.vm.version").orEmpty(),
    // How to start the making run. Launched at the lowest scheduling
    // priority when `nice` is there, with its output discarded.
    private val run: (List<String>, Path) -> Boolean = ::launch,
) {
    private val dir: Path = data.resolve(DIR)

    /** The archive the running program reads from. */
    val file: Path = dir.resolve(FILE)
    private val keyFile: Path = dir.resolve("$FILE.key")
    private val making: Path = dir.resolve("$FILE.new")

    // The jars this program is running from, read once from the class path.
    private val entries: List<Path> = classpath.split(File.pathSeparator)
        .filter { it.isNotBlank() }
        .map { Path.of(it) }

    /**
     * Can this record be made at all this start. It needs the java launcher,
     * a class path of ordinary files, and no debugger, agent or flight
     * recorder attached.
     */
    val recordable: Boolean
        get() = java != null &&
            entries.isNotEmpty() &&
            entries.all { Files.isRegularFile(it) } &&
            arguments.none { a -> ATTACHED.any { a.startsWith(it) } }

    /**
     * What the record matches: this runtime, the settings it runs under, and
     * the jars it runs from down to their size and modification time. Any of
     * them changing makes the old record stale.
     */
    fun key(): String {
        val digest = MessageDigest.getInstance("SHA-256")

        // The newline ends each piece, so "ab" then "c" hashes differently from "a" then "bc".
        fun feed(text: String) = digest.update("$text\n".toByteArray())
        feed(runtime)
        // Filtered, so starting with the archive switch that reads this record keys the same as
        // the making run, which started without it.
        kept(arguments).forEach(::feed)

        // size + modification time rather than file contents, so the key
        // stays cheap to compute on every start.
        entries.forEach { jar ->
            val size = runCatching { Files.size(jar) }.getOrDefault(-1L)
            // An unreadable jar is keyed as -1 instead of failing the whole key.
            val modified = runCatching { Files.getLastModifiedTime(jar).toMillis() }.getOrDefault(-1L)
            feed("$jar $size $modified")
        }
        // 32 digest bytes give a 64-character lowercase hex string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Is the record there and written for what is keyed on now. */
    val current: Boolean get() = Files.isRegularFile(file) && runCatching { Files.readString(keyFile).trim() }.getOrNull() == key()

    /**
     * Make the record, unless a current one is already there. The new
     * archive is written off to the side and only moved into place once the
     * making run succeeded and left a non-empty file.
     *
     * @return whether a current record stands there afterwards.
     */
    fun record(): Boolean {
        if (!recordable) return false
        if (current) return true // keep the one we have
        // Stale archive and key go first, so a failed making run leaves no record rather than an
        // old archive with a mismatched key.
        clear()
        // The making run gets this as WTFCODE_HOME, so what it writes while warming up stays apart
        // and is removed afterwards.
        val home = Files.createTempDirectory("wtfcode-warm")
        return try {
            Files.createDirectories(dir)
            // java is non-null here because recordable checked it.
            val command = listOf(java.toString()) + kept(arguments) +
                listOf("-XX:AOTCacheOutput=$making", "-cp", classpath, MAIN, WARM)
            // Counts as made only if the run exited with status 0 within the time limit and left a
            // non-empty archive; a killed or failed run gives false.
            val made = run(command, home) && Files.isRegularFile(making) && Files.size(making) > 0
            if (made) {
                // The archive is moved in before the key is written, so a key never names an
                // archive that is not in place; if the key write fails, the next start sees no
                // match and makes the record again.
                Files.move(making, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                Files.writeString(keyFile, key())
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Any failure, including a filesystem that cannot move atomically, reports no record.
            false
        } finally {
            // No sign of the making run left behind — not here, not its
            // scratch directory.
            runCatching { Files.deleteIfExists(making) }
            // Reverse order lists children before their directory, so each directory is empty when
            // it is deleted.
            runCatching { Files.walk(home).use { it.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) } }
        }
    }

    /** Take the record away. */
    fun clear() {
        listOf(file, keyFile, making).forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /**
     * Register the record with the program's cache registry, so it is listed
     * and cleared with the rest.
     */
    fun register(registry: CacheRegistry) {
        registry.register(
            name = NAME,
            describe = {
                val there = Files.isRegularFile(file)
                CacheReport(
                    name = NAME,
                    kind = "disk",
                    entries = if (there) 1 else 0,
                    bytes = if (there) Files.size(file) else 0,
                    policy = "this build's · made again on the next start",
                )
            },
            clear = ::clear,
        )
    }

    /**
     * The JVM arguments passed on to the making run and into the key: all
     * but the archive switches and attached tools.
     */
    private fun kept(arguments: List<String>) =
        arguments.filterNot { a -> (OWN + ATTACHED).any { a.startsWith(it) } }

    companion object {
        const val NAME = "Startup record"
        const val DIR = "startup"
        const val FILE = "server.aot"

        /** The argument that starts the program's warm-up mode for the making run. */
        const val WARM = "warm"
        private const val MAIN = "com.altatix.cli.MainKt"

        // JVM switches that choose or make a class data archive. Kept out of
        // the making run and the key.
        private val OWN = listOf(
            "-XX:AOTCache",
            "-XX:AOTMode",
            "-XX:AOTConfiguration",
            "-XX:SharedArchiveFile",
            "-XX:+AutoCreateSharedArchive",
        )

        // Debuggers, agents and flight recording: a start with any of these
        // makes no record, and they are never passed on to the making run.
        private val ATTACHED = listOf(
            "-agentlib:",
            "-agentpath:",
            "-javaagent:",
            "-Xdebug",
            "-Xrunjdwp",
            "-XX:StartFlightRecording",
            "-XX:+FlightRecorder",
        )

        // How long the making run may take, in minutes, before it is killed.
        private const val PATIENCE_MIN = 5L

        internal fun launch(command: List<String>, home: Path): Boolean {
            // Without nice, the command runs unchanged at normal priority.
            val nice = Path.of("/usr/bin/nice").takeIf { Files.isExecutable(it) }
            val process = ProcessBuilder(
                if (nice != null) listOf(nice.toString(), "-n", "19") + command else command,
            )
                .apply { environment()["WTFCODE_HOME"] = home.toString() }
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // On timeout, waitFor returns false and the run is killed outright.
            if (!process.waitFor(PATIENCE_MIN, TimeUnit.MINUTES)) {
                process.destroyForcibly()
                return false
            }
            return process.exitValue() == 0
        }
    }
}
