/*
 * Holds process helpers for the build managers. runLines starts a process and reads its merged
 * output on an IO coroutine into an unbounded channel. It hands each line to a suspending
 * callback, waits for the exit code, and on any way out destroys the process and its descendants.
 * folderFile names a folder's JSON file by hashing the folder's path.
 */
package com.altatix.compiler

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs [command] in [dir] with [env] added, handing each output line (standard output and error
 * together) to [line], and gives the exit code. Cancelling ends the process and its children.
 */
internal suspend fun runLines(command: List<String>, dir: Path, env: Map<String, String> = emptyMap(), line: suspend (String) -> Unit): Int = coroutineScope {
    // The env entries are added over the inherited environment, so they override variables of the
    // same name.
    val process = withContext(Dispatchers.IO) {
        ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .also { it.environment().putAll(env) }.start()
    }
    // Unbounded, so the reader never blocks on a consumer that was cancelled.
    val lines = Channel<String>(Channel.UNLIMITED)
    launch(Dispatchers.IO) {
        // A read failure, as when the process is destroyed while reading, is swallowed so the
        // channel still gets closed.
        runCatching { process.inputStream.bufferedReader().forEachLine { lines.trySend(it) } }
        lines.close()
    }
    try {
        // The loop ends when the reader closes the channel at the end of output, and only then is
        // the exit code awaited.
        for (each in lines) line(each)
        runInterruptible(Dispatchers.IO) { process.waitFor() }
    } finally {
        // This runs on a normal end and also when the caller is cancelled or the callback throws.
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }
}

/** The name of the JSON file a manager keeps for the folder [root]. */
internal fun folderFile(root: Path): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray()).take(8).joinToString("") { "%02x".format(it) } + ".json"
