/*
 * Runs a shell command as a run of the runner and collects what it prints, copying each output
 * event once into a string, a log file and an optional live watcher. Following the output and
 * waiting for the run's end happen together under a time limit. Afterwards the output still unread
 * is paged in, then the exit code is read. A cancelled or timed-out run is also stopped in the
 * runner.
 */
package com.altatix.findbugs.engine

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import com.altatix.client.response.RunOutputResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** How a command run for a check ended: its exit code (null when it was stopped) and what it printed. */
internal data class Ran(val exitCode: Int?, val output: String)

/**
 * Runs [command] in [root] as a run of the [runner], copying what it prints to [log] and to [live] if any,
 * and stops it past [seconds].
 */
internal suspend fun runCommand(runner: Runner, root: Path, command: String, log: Path, live: RunLive?, seconds: Long = 600): Ran {
    Files.createDirectories(log.parent)
    val started = runner.startUnsaved(root, "find-bugs-" + log.parent.fileName, RunConfigurationRequest("Find Bugs check", RunLaunch("shell", command = command)))
    val printed = StringBuilder()
    /**
     * at is the byte offset just past the last copied text; events below it were already copied,
     * so the follow and the later paging never copy the same text twice.
     */
    var at = 0L
    suspend fun copy(page: RunOutputResponse) = page.events.filter { it.offset >= at }.forEach { event ->
        at = event.offset + event.text.toByteArray().size
        printed.append(event.text)
        Files.writeString(log, event.text, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        live?.output(event.text)
    }
    val ended = try {
        // null from the timeout means the run had not ended within seconds, which is converted to
        // milliseconds here.
        withTimeoutOrNull(seconds * 1000) {
            coroutineScope {
                val copying = launch { runner.follow(started.id).collect { copy(it) } }
                // The end is read from the run's state: the follow of a quick run can miss it.
                runner.runs.first { runs -> runs.firstOrNull { it.id == started.id }?.endedAt != null }
                // Cancelling the follow lets coroutineScope return once the end is seen.
                copying.cancel()
            }
        }
    } catch (stopped: CancellationException) {
        // A run stopped from the app takes its process with it.
        withContext(NonCancellable) { runner.stop(started.id) }
        // Rethrown after the stop so the caller's cancellation carries on.
        throw stopped
    }
    // What the follow had not copied yet when it was cancelled.
    while (true) {
        // Pages from at until a page brings nothing new; this also runs after a timeout, so output
        // printed before the stop is kept.
        val page = runner.output(started.id, at)
        if (page.events.none { it.offset >= at }) break
        copy(page)
    }
    if (ended == null) {
        // A timed-out run reports a null exit code.
        runner.stop(started.id)
        return Ran(null, printed.toString())
    }
    return Ran(runner.run(started.id).exitCode, printed.toString())
}

/** Quotes a word for /bin/sh. */
internal fun shell(word: String): String = "'" + word.replace("'", "'\\''") + "'"
