/*
 * Runs a child process to completion off the calling coroutine, feeding it stdin and collecting
 * capped stdout and stderr. LocalProcesses builds the process from a ProcessSpec and drains both
 * streams on background futures while it writes the input. It then waits up to the timeout and
 * kills the child and its descendants whatever the outcome. Failing to start or to finish in time
 * surfaces as a ProcessFailure subclass instead of a result.
 */
package com.altatix.process

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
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
    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking wait, and the finally
     * block still kills the child.
     */
    override suspend fun run(spec: ProcessSpec, stdin: String, timeout: Duration): ProcessResult = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.argv).redirectErrorStream(spec.redirectErrorStream)
        spec.cwd?.let { builder.directory(it.toFile()) }
        // The child's environment is exactly inheritedEnv, not ours plus it; the default copies
        // System.getenv().
        builder.environment().apply { clear(); putAll(spec.inheritedEnv) }
        val process = try {
            builder.start()
        } catch (e: java.io.IOException) {
            throw ProcessFailure.NotStarted("${spec.argv.first()} could not start: ${e.message}")
        }
        try {
            // Both streams are drained while the child runs, so a full pipe never stalls it; past the cap they are counted.
            val out = drain(process.inputStream)
            // With redirectErrorStream set, stderr arrives merged into output and errors comes
            // back empty.
            val err = drain(process.errorStream)
            // A child that exits without reading its input closes the pipe; its exit code tells the rest.
            runCatching { process.outputStream.use { it.write(stdin.toByteArray()) } }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessFailure.TimedOut("${spec.argv.first()} ran past $timeout")
            }
            val (output, dropped) = out.get()
            val (errors, droppedErrors) = err.get()
            ProcessResult(process.exitValue(), output, errors, dropped + droppedErrors)
        } finally {
            // This runs on success too, so processes a child left behind never outlive the call.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    private fun drain(stream: InputStream) = CompletableFuture.supplyAsync {
        // Keeps up to maxOutput bytes decoded as UTF-8 and counts the rest: 70 MiB against the 64
        // MiB default gives 64 MiB of text and 6 MiB dropped.
        stream.use { it.readNBytes(maxOutput).decodeToString() to it.transferTo(OutputStream.nullOutputStream()) }
    }
}
