/*
 * Streams a device's screen as repeated screenshots on the IO dispatcher. Each frame tries adb
 * first and then simctl for the same device id, and the flow ends at the first frame neither can
 * give. The pause between frames is asked of every before each wait, so it can change while the
 * stream runs.
 */
package com.altatix.findbugs.screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The screen of an Android device (adb) or an iOS simulator (simctl), taken again and again. */
class LiveScreen private constructor(private val device: String, private val every: suspend () -> Long?) {
    /** One picture per pause; ends when the device no longer answers. */
    fun frames(): Flow<ByteArray> = flow {
        while (true) {
            // No picture from either tool ends the stream rather than retrying.
            val picture = take() ?: break
            emit(picture)
            // Null from every means 500 ms.
            delay(every() ?: 500L)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Android gives PNG and the simulator JPEG, so frames differ in format by device; the first
     * command that exits 0 with some bytes wins.
     */
    private fun take(): ByteArray? = listOf(
        listOf("adb", "-s", device, "exec-out", "screencap", "-p"),
        listOf("xcrun", "simctl", "io", device, "screenshot", "--type=jpeg", "-"),
    ).firstNotNullOfOrNull { argv ->
        runCatching {
            val process = ProcessBuilder(argv).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // All output is read before waitFor, so a large screenshot cannot stall on a full
            // pipe.
            val bytes = process.inputStream.readAllBytes()
            bytes.takeIf { process.waitFor() == 0 && it.isNotEmpty() }
        }.getOrNull()
    }

    companion object {
        /** [every] gives the pause between pictures in milliseconds; null keeps the default. */
        fun of(device: String, every: suspend () -> Long?): LiveScreen = LiveScreen(device, every)
    }
}
