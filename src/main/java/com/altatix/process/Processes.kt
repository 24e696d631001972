package com.altatix.process

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A child process to run: its command line, folder and the environment it keeps from ours. */
data class ProcessSpec(
    val argv: List<String>,
    val cwd: Path? = null,
    val inheritedEnv: Map<String, String> = System.getenv(),
    val redirectErrorStream: Boolean = false,
)

/** What a finished child left: [dropped] counts output bytes past the cap. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String, val dropped: Long) {
    val ok get() = exitCode == 0
}

sealed class ProcessFailure(message: String) : RuntimeException(message) {
    class NotStarted(message: String) : ProcessFailure(message)
    class TimedOut(message: String) : ProcessFailure(message)
}

interface Processes {
    suspend fun run(spec: ProcessSpec, stdin: String = "", timeout: Duration): ProcessResult
}

/** Runs children on this machine, keeping at most [maxOutput] bytes of each stream. */
class LocalProcesses(private val maxOutput: Int = 64 * 1024 * 1024) : Processes {
    override suspend fun run(spec: ProcessSpec, stdin: String, timeout: Duration): ProcessResult = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.argv).redirectErrorStream(spec.redirectErrorStream)
        spec.cwd?.let { builder.directory(it.toFile()) }
        builder.environment().apply { clear(); putAll(spec.inheritedEnv) }
        val process = try {
            builder.start()
        } catch (e: java.io.IOException) {
            throw ProcessFailure.NotStarted("${spec.argv.first()} could not start: ${e.message}")
        }
        try {
            // Both streams are drained while the child runs, so a full pipe never stalls it.
            val out = Drain(process.inputStream, maxOutput)
            val err = Drain(process.errorStream, maxOutput)
            // A child that exits without reading its input closes the pipe; its exit code tells the rest.
            runCatching { process.outputStream.use { it.write(stdin.toByteArray()) } }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessFailure.TimedOut("${spec.argv.first()} ran past $timeout")
            }
            out.join(); err.join()
            ProcessResult(process.exitValue(), out.text(), err.text(), out.dropped + err.dropped)
        } finally {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    private class Drain(stream: java.io.InputStream, private val cap: Int) {
        private val kept = java.io.ByteArrayOutputStream()
        var dropped = 0L
        private val thread = Thread.ofPlatform().daemon().start {
            val buffer = ByteArray(8192)
            stream.use {
                while (true) {
                    val n = it.read(buffer)
                    if (n < 0) break
                    val room = (cap - kept.size()).coerceIn(0, n)
                    kept.write(buffer, 0, room)
                    dropped += n - room
                }
            }
        }

        fun join() = thread.join()
        fun text() = kept.toString(Charsets.UTF_8)
    }
}
