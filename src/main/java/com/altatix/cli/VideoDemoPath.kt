/*
 * Returns whatever path ffmpeg.get() yields, with no checks added here.
 */
package com.altatix.cli

import java.nio.file.Path

suspend fun App.videoDemoPath(): Path {
    return ffmpeg.get()
}
