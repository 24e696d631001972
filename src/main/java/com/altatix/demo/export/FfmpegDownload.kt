/*
 * Downloads a static ffmpeg for Linux on x64 or arm64 into dir once, and returns the same path on
 * later calls without fetching.
 */
package com.altatix.demo.export

import com.altatix.demo.DemoException
import com.altatix.mobilepilot.fetch
import com.altatix.mobilepilot.releases
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The static FFmpeg build demos use, downloaded once into [dir]. */
class FfmpegDownload(private val dir: Path, private val env: Map<String, String> = System.getenv()) {
    /** The ffmpeg binary, downloaded first when it is not there yet. */
    suspend fun ensure(): Path = runInterruptible(Dispatchers.IO) {
        // runInterruptible means cancelling the caller interrupts the blocking download.
        val binary = dir.resolve("ffmpeg")
        // An executable file already there ends the call with no download.
        if (Files.isExecutable(binary)) return@runInterruptible binary
        // aarch64 and arm64 pick the arm64 build; every other arch gets x64.
        val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "x64"
        val url = releases(env) + "/eugeneware/ffmpeg-static/releases/download/$RELEASE/ffmpeg-linux-$arch"
        try {
            fetch(url, Files.createDirectories(dir).resolve("ffmpeg"), {})
        } catch (failed: IOException) {
            throw DemoException(502, "FFmpeg could not be downloaded from $url: ${failed.message}")
        }
        // Executable for its owner only.
        binary.toFile().setExecutable(true, true)
        binary
    }

    private companion object {
        const val RELEASE = "b6.1.1"
    }
}
