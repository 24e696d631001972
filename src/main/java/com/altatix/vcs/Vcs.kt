/*
 * Data the version control feature answers with, filled from git's porcelain status, log, show and
 * for-each-ref output.
 */
package com.altatix.vcs

/** One changed file; [index] and [worktree] are git's status letters ("." unchanged, "?" untracked). */
data class VcsFile(val path: String, val index: String, val worktree: String, val oldPath: String? = null, val conflicted: Boolean = false)

/** [operation] is the merge, rebase, cherry-pick or revert under way, if any. */
data class VcsStatus(
    val branch: String?,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val operation: String?,
    val files: List<VcsFile>,
)

/** One file against HEAD: both texts (null where absent) and the patch. */
data class VcsDiff(val path: String, val before: String?, val after: String?, val patch: String)

data class VcsCommitted(val sha: String, val pushed: Boolean)

/**
 * [time] is author time in epoch seconds, 0 if unreadable; [refs] are the %D decorations split on
 * commas.
 */
data class VcsCommit(val sha: String, val author: String, val email: String, val time: Long, val refs: List<String>, val subject: String)

/**
 * [more] holds when one more commit than asked came back.
 */
data class VcsLog(val commits: List<VcsCommit>, val more: Boolean)

/**
 * [status] is the name-status letter; [oldPath] is set for renames and copies.
 */
data class VcsChange(val path: String, val status: String, val oldPath: String?)

data class VcsCommitDetail(val commit: VcsCommit, val parents: List<String>, val body: String, val files: List<VcsChange>)

/**
 * [name] drops refs/heads/ or refs/remotes/, so a remote one reads origin/main.
 */
data class VcsBranch(val name: String, val sha: String, val remote: Boolean, val upstream: String?, val current: Boolean)

/** The three sides of a conflicted file and what the file holds now. */
data class VcsConflict(val path: String, val base: String?, val ours: String?, val theirs: String?, val merged: String?)

/**
 * One problem git diff --check reported.
 */
data class VcsProblem(val path: String, val line: Int, val message: String)

data class VcsMessage(val message: String)

data class VcsProposal(val path: String, val text: String)
