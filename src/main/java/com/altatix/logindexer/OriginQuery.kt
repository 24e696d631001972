/*
 * These are the inputs for finding where in the code a log line came from: the line, its
 * neighbours, a result limit, and the files of the run whose matches rank first.
 */
package com.altatix.logindexer

/** What a run knows of itself: the files it is known to run, whose lines rank first. */
data class RunHints(val files: Set<String> = emptySet()) {
    companion object {
        val NONE = RunHints()
    }
}

/** A log [line] with the lines printed [before] and [after] it, whose origin in the code is sought. */
data class OriginQuery(val line: String, val before: List<String>, val after: List<String>, val hints: RunHints, val limit: Int)
