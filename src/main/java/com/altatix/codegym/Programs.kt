/*
 * Runs an external program with given standard input under a time limit and reports its exit code,
 * clipped output and elapsed time. runProgram blocks on the IO dispatcher inside runInterruptible,
 * sends stdout and stderr to files in the program's folder, then clip reads back at most
 * MAX_OUTPUT bytes of each.
 */
package com.altatix.codegym

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** How a program run ended: its exit code, what it printed, and whether the time limit stopped it. */
internal data class Ran(val exit: Int, val out: String, val err: String, val timedOut: Boolean, val millis: Long)

/**
 * Runs [command] in [dir] with [input] on its standard input. Output goes to files, so a program
 * that prints a lot cannot stall on a full pipe; past [timeoutMillis] it and its children are ended.
 */
internal suspend fun runProgram(command: List<String>, dir: Path, input: String, timeoutMillis: Long): Ran =
    runInterruptible(Dispatchers.IO) {
        /**
         * Both files sit in the run's own folder and are replaced by every run there.
         */
        val out = dir.resolve(".out")
        val err = dir.resolve(".err")
        val started = System.currentTimeMillis()
        val process = ProcessBuilder(command).directory(dir.toFile())
            .redirectOutput(out.toFile()).redirectError(err.toFile()).start()
        try {
            // Closing the stream gives the program end of input; if the program exits without
            // reading, the write fails and runCatching drops that so the run is still reported.
            runCatching { process.outputStream.use { it.write(input.toByteArray()) } }
            val ended = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
            // Children are killed before the parent, since they are found through it; a timed out
            // run reports exit code -1.
            if (!ended) process.descendants().forEach { it.destroyForcibly() }.also { process.destroyForcibly().waitFor() }
            Ran(if (ended) process.exitValue() else -1, clip(out), clip(err), !ended, System.currentTimeMillis() - started)
        } finally {
            // Runs on every path, interruption included, so nothing the program started keeps
            // running.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

/**
 * Reads at most MAX_OUTPUT bytes, decoded with the platform charset; a missing file gives an empty
 * string.
 */
private fun clip(file: Path): String =
    if (Files.exists(file)) Files.newInputStream(file).use { String(it.readNBytes(MAX_OUTPUT)) } else ""

private const val MAX_OUTPUT = 200_000
