/*
 * Finds an ffmpeg to run, the downloaded one before any on PATH, fetching it when neither exists;
 * runFfmpeg then runs it quiet and overwriting, turning a nonzero exit into a 500 that carries its
 * output.
 */
package com.altatix.demo.export

import com.altatix.demo.DemoException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The ffmpeg demos use: the static build downloaded into [dir], else the one on PATH. */
class FfmpegSource(private val dir: Path, private val env: Map<String, String> = System.getenv()) {
    /**
     * PATH is split on colons and searched in order; empty entries are skipped.
     */
    private fun found(): Path? =
        dir.resolve("ffmpeg").takeIf(Files::isExecutable)
            ?: env["PATH"].orEmpty().split(':').filter(String::isNotEmpty).map { Path.of(it, "ffmpeg") }.firstOrNull(Files::isExecutable)

    fun status(): Map<String, Any?> = found().let { mapOf("installed" to (it != null), "path" to it?.toString()) }

    suspend fun install(): Map<String, Any?> {
        FfmpegDownload(dir, env).ensure()
        return status()
    }

    suspend fun get(): Path = found() ?: FfmpegDownload(dir, env).ensure()
}

/** Runs [binary] (an ffmpeg) in [dir] with [args], quiet and overwriting; its words are the failure. */
suspend fun runFfmpeg(binary: Path, dir: Path, vararg args: String) = runInterruptible(Dispatchers.IO) {
    val process = ProcessBuilder(listOf(binary.toString(), "-y", "-loglevel", "error") + args).directory(dir.toFile()).redirectErrorStream(true).start()
    // Errors are merged into the output, which is read to the end before waitFor so a full pipe
    // does not stall ffmpeg.
    val said = process.inputStream.bufferedReader().readText()
    // Only the first 500 characters go into the message.
    if (process.waitFor() != 0) throw DemoException(500, "ffmpeg failed: ${said.take(500)}")
}
