/*
 * Runs the real command-line entry point as a separate JVM and checks each subcommand's exit
 * status and printed text. `start` launches the child with this JVM's own java binary and
 * classpath, and points WTFCODE_HOME at a fresh temporary directory. `main` collects the child's
 * output and waits for it to end. `free` picks a port for the tests that serve or stub a host.
 */
package com.altatix.cli

import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The program's start, run as a user runs it: MainKt in a JVM of its own. */
class MainTest {
    /**
     * Each test instance has its own home directory, so files that one command installs are
     * checked only within that test.
     */
    private val home = Files.createTempDirectory("wtfcode-main")

    /**
     * Stderr is merged into stdout so that one stream holds everything. `env` is added after
     * WTFCODE_HOME, so a caller's entry with the same key replaces it.
     */
    private fun start(vararg args: String, env: Map<String, String> = emptyMap()): Process =
        ProcessBuilder(listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "com.altatix.cli.MainKt") + args)
            .redirectErrorStream(true).also { it.environment() += mapOf("WTFCODE_HOME" to "$home") + env }.start()

    /** The exit code and what it printed. */
    private fun main(vararg args: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
        val process = start(*args, env = env)
        // Output is read to its end before waiting, because a child whose pipe fills up would
        // block and never exit.
        val out = process.inputStream.readAllBytes().decodeToString()
        // `check` fails the test with IllegalStateException if the child is still running after
        // 120 s.
        check(process.waitFor(120, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    /**
     * The OS picks an unused port, and the socket is closed on return so that the child can bind
     * that port itself.
     */
    private fun free() = ServerSocket(0).use { it.localPort }

    @Test
    fun `the licence refuses scan and search, and license status says why`() {
        // `license status` exits 0 and explains the refusal, while `scan` and `search` both stop
        // with status 2. The output is trimmed to drop the trailing newline.
        assertEquals(0 to "The license public key is missing.", main("license", "status").let { it.first to it.second.trim() })
        assertEquals(2, main("scan", "$home").first)
        assertEquals(2, main("search", "$home", "main").first)
    }

    @Test
    fun `serve answers on its port until stdin closes`() {
        val port = free()
        val process = start("serve", "--port", "$port", "--exit-when-stdin-closes")
        // Polls up to 60 times, 500 ms apart (about 30 s), and keeps the first body that arrives,
        // since the server takes time to start.
        val answer = (1..60).firstNotNullOfOrNull {
            runCatching { URI("http://127.0.0.1:$port/api/license/status").toURL().readText() }.getOrElse { Thread.sleep(500); null }
        }
        assertTrue(answer != null && "missing" in answer)
        // Starting `serve` also leaves an executable find-bugs launcher under the home directory.
        assertTrue(Files.isExecutable(home.resolve("find-bugs/bin/wtfcode")))
        // Closing the child's stdin is what `--exit-when-stdin-closes` waits for, so the process
        // must then end within 30 s.
        process.outputStream.close()
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        // A second `serve` asked for port 80 must end with status 2.
        assertEquals(2, main("serve", "--port", "80").first)
    }

    @Test
    fun `warm starts the app once and exits`() = assertEquals(0, main("warm").first)

    @Test
    fun `grammars are all available`() = assertTrue(main("grammars").second.contains("All 4 grammars are available"))

    @Test
    fun `ffmpeg is downloaded once from the releases host`() {
        val port = free()
        // The stub releases host is run with python3 from the working directory, which must
        // contain `stubs/releases.py`.
        val host = ProcessBuilder("python3", "stubs/releases.py", "--port", "$port").start()
        try {
            // The first line the stub prints is awaited as a sign that it is listening before the
            // download starts.
            host.inputStream.bufferedReader().readLine()
            val (code, out) = main("ffmpeg", env = mapOf("WTFCODE_RELEASES" to "http://127.0.0.1:$port"))
            assertEquals(0, code, out)
            assertTrue(Files.isExecutable(home.resolve("ffmpeg/ffmpeg")))
        } finally {
            host.destroy()
        }
    }

    @Test
    fun `find-bugs exits with its command's status`() = assertEquals(2, main("find-bugs", "nothing").first)
}
