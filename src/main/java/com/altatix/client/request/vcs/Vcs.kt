/*
 * Request bodies for version control: commits, undoing one, path actions, log pages, branches and
 * conflicts. Most fields have no default, and VcsLogRequest has none at all, so a log query gives
 * every filter, with null for an unused branch, author or since.
 */
package com.altatix.client.request.vcs

/** [push] pushes the new commit at once. */
data class VcsCommitRequest(val message: String, val paths: List<String>, val amend: Boolean = false, val push: Boolean = false)

/**
 * The commit to take back, by sha.
 */
data class VcsUndoCommitRequest(val sha: String)

data class VcsPathsRequest(val paths: List<String>)

/** Filters of one page of the log; [since] is in epoch milliseconds. */
data class VcsLogRequest(
    val offset: Int,
    val limit: Int,
    val text: String,
    val regex: Boolean,
    val case: Boolean,
    val branch: String?,
    val author: String?,
    val since: Long?,
    val paths: List<String>,
)

/** A branch to check out, switch to or create; a new one starts at [from], else at HEAD. */
data class VcsBranchRequest(val name: String, val from: String? = null, val checkout: Boolean = true)

/** The text [path] is to hold once its conflict is resolved. */
data class VcsResolveRequest(val path: String, val text: String)

data class VcsProposalRequest(val path: String)
