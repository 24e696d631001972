package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsTool

import java.io.IOException

/** Writes the Find Bugs command at start, reporting an I/O failure instead of failing. */
internal suspend fun writeFindBugsCommand(findBugsTool: FindBugsTool) {
    // Only IOException is caught; other failures, cancellation included, still reach the caller.
    try {
        findBugsTool.command()
    } catch (e: IOException) {
        System.err.println("Could not write the Find Bugs command at start: ${e.message}")
    }
}
