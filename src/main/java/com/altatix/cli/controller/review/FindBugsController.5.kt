package com.altatix.cli.controller.review

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.runner.RunnerDraft

/**
 * Every request field has a default, so each type can be built with no arguments; optional fields
 * default to null, the rest to empty strings or lists.
 */
class FindBugsController {

    private data class PlanRequest(
        val root: String? = null,
        val checks: List<Check> = emptyList(),
    )

    private data class SkipRequest(
        val root: String? = null,
        val check: String = "",
        val why: String = "",
    )

    private data class RequirementRequest(
        val file: String? = null,
        val text: String? = null,
        val title: String? = null,
        val root: String? = null,
    )

    private data class IssueRequest(
        val root: String? = null,
        val report: IssueReport = IssueReport(),
    )

    private data class LearnRequest(
        val root: String? = null,
        val facts: List<Fact> = emptyList(),
    )

    private data class ForgetRequest(
        val root: String? = null,
        val key: String = "",
    )

    private data class DismissRequest(
        val id: String = "",
    )

    private data class TestPathRequest(
        val path: String = "",
    )

    /**
     * Runner and draft are both nullable, so a request may carry either, both or neither.
     */
    private data class RunnerRequest(
        val root: String? = null,
        val runner: String? = null,
        val draft: RunnerDraft? = null,
    )
}
