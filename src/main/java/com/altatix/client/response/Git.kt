/*
 * Repository values: the current branch and head with a dirty flag, suggested base and head refs,
 * a list of refs, and blame, where each line's sha matches one entry of commits.
 */
package com.altatix.client.response

data class GitRefResponse(val name: String, val kind: String, val sha: String, val subject: String, val time: Long)

data class GitInfoResponse(
    val repository: String?,
    val branch: String?,
    val head: String?,
    val dirty: Boolean,
    val suggestedBase: String?,
    val suggestedHead: String?,
    val suggestion: String?,
    val refs: List<GitRefResponse>,
)

data class BlameCommitResponse(val sha: String, val author: String, val time: Long, val subject: String)

/** [lines] holds the sha of each line of the file, in order. */
data class GitBlameResponse(val commits: List<BlameCommitResponse>, val lines: List<String>)
