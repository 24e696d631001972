/*
 * Connects the review to version control: it reports the working tree's state and hands commit
 * messages, commits and pushes straight to the version-control manager. Only the status call
 * consults the change manager.
 */
package com.altatix.codereview

import com.altatix.changes.ChangeManager
import com.altatix.client.request.CommitRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.response.CommitStatusResponse
import com.altatix.vcs.VcsCommitted
import com.altatix.vcs.VcsManager
import com.altatix.vcs.VcsMessage
import com.altatix.vcs.VcsStatus

/** Committing and pushing from the review, through the version-control manager. */
class ReviewCommits internal constructor(private val vcs: VcsManager, private val changes: ChangeManager) {

    /** The files not committed yet, and the commits of the range (none when no range is named). */
    suspend fun commitStatus(base: String?, head: String?): CommitStatusResponse {
        val status = vcs.status()
        // Both ends null means no range, so no commits are listed; naming either end reviews the
        // range, and its commits show as short hash and subject.
        val commits = if (base == null && head == null) emptyList() else changes.review(base, head).commits.map { "${it.sha.take(8)} ${it.subject}" }
        return CommitStatusResponse(status.branch, status.upstream, status.ahead, status.behind, status.files.map { it.path }, commits)
    }

    suspend fun commitMessage(paths: List<String>): VcsMessage = vcs.message(paths)

    suspend fun commit(request: CommitRequest): VcsCommitted = vcs.commit(VcsCommitRequest(request.message, request.paths, request.amend, request.push))

    @Suppress("UNUSED_PARAMETER")
    suspend fun push(request: PushRequest): VcsStatus = vcs.push()
}
