/*
 * Builds the bug review canvas for a commit range from ChangeManager's files and test cases, each
 * case written as path:line name (status).
 */
package com.altatix.bugreview

import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.bugreview.test.TestAgents
import com.altatix.changes.ChangeManager
import com.altatix.client.response.BugCanvasResponse
import com.altatix.client.response.ChangeFileResponse

/** The bug review's canvas of a change: its files, the test cases it touches, its requirements and its test agent. */
class BugReview(private val changes: ChangeManager, private val requirements: ReviewRequirements, private val tests: TestAgents) {

    suspend fun canvas(base: String, head: String): BugCanvasResponse {
        val r = changes.review(base.ifBlank { null }, head.ifBlank { null })
        val cases = changes.cases(r.base, r.head).cases.map { "${it.path}:${it.line} ${it.name} (${it.status})" }
        // The resolved head is preferred over the requested one. When both are blank, the
        // requirements are empty and no test agent is looked up.
        val named = r.head ?: head
        return BugCanvasResponse(r.base, r.head, r.files.map { ChangeFileResponse(it.path, it.status, it.added, it.deleted) }, cases,
            if (named.isBlank()) "" else requirements.of(r.base, named).requirements, if (named.isBlank()) null else tests.current(r.base, named))
    }
}
