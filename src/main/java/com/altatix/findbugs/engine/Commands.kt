package com.altatix.findbugs.engine

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.flow.first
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
    val ended = withTimeoutOrNull(seconds * 1000) {
        runner.follow(started.id).collect { page ->
            for (event in page.events) {
                printed.append(event.text)
                Files.writeString(log, event.text, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                live?.output(event.text)
            }
        }
        runner.runs.first { runs -> runs.firstOrNull { it.id == started.id }?.endedAt != null }
    }
    if (ended == null) {
        runner.stop(started.id)
        return Ran(null, printed.toString())
    }
    return Ran(runner.run(started.id).exitCode, printed.toString())
}

/** Quotes a word for /bin/sh. */
internal fun shell(word: String): String = "'" + word.replace("'", "'\\''") + "'"
