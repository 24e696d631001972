/*
 * Runs a git history read inside a notification work item. Success reports the commit count,
 * CancellationException or InterruptedException mark it cancelled, and any other throwable marks
 * it failed. Every exception is rethrown after reporting.
 */
package com.altatix.cli

import com.altatix.git.GitHistory
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work

import java.nio.file.Path
import java.util.concurrent.CancellationException

internal suspend fun App.histories(
    folder: Path,
    read: suspend () -> GitHistory,
): GitHistory {
    // Labels the work with the workspace root, falling back to the given folder when the root is
    // null.
    val work = Work(
        "git-history",
        "Git history",
        workspace.root?.toString() ?: folder.toString(),
        Link.map(),
    )
    val running = notifications.begin(work)
    return try {
        val history = read()
        running.done("${history.commits.size} commits read.")
        history
    } catch (failure: CancellationException) {
        running.cancelled()
        throw failure
    } catch (failure: InterruptedException) {
        running.cancelled()
        throw failure
    } catch (failure: Throwable) {
        running.failed(FailureReason.of(failure))
        throw failure
    }
}
