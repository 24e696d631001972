/*
 * Data kept about a repository's log: the commits read and, per commit, each file's added and
 * deleted line counts. GitCommitStore lets those per-commit changes be kept per folder and fetched
 * by sha. Its NONE keeps nothing, so every commit counts as unread.
 */
package com.altatix.git

import java.nio.file.Path

/** What one commit did to one file. */
data class GitFileChange(val path: String, val added: Int, val deleted: Int)

/**
 * One commit as read from the log, with the file changes it made.
 */
data class GitHistoryCommit(val sha: String, val author: String, val time: Long, val subject: String, val files: List<GitFileChange>)

/** The commits read from a repository's log, newest first. */
data class GitHistory(val commits: List<GitHistoryCommit>)

/** Keeps the file changes of commits already read, so a long history is not read again. */
interface GitCommitStore {
    /** The kept changes of those of [shas] that are kept. */
    fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>>

    /**
     * Keeps each commit's changes by sha for the given folder, for later load calls to return.
     */
    fun save(folder: Path, changes: Map<String, List<GitFileChange>>)

    companion object {
        /** Keeps nothing. */
        val NONE: GitCommitStore = object : GitCommitStore {
            // Always returns an empty map, so every requested sha counts as not kept.
            override fun load(folder: Path, shas: Collection<String>) = emptyMap<String, List<GitFileChange>>()
            override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) {}
        }
    }
}
