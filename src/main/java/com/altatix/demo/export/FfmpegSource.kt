package com.altatix.demo.export

import java.nio.file.Files
import java.nio.file.Path

/** The ffmpeg demos use: the one on PATH, else the static build downloaded into [dir]. */
class FfmpegSource(private val dir: Path, private val env: Map<String, String> = System.getenv()) {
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
