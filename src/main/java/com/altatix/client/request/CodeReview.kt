/*
 * Request bodies for GitHub sign-in, pull requests, review drafts, review and custom rules,
 * commits, presentations, tests and requirement sources. Draft requests all carry the same
 * nullable base and head pair, and restore, review, summary and comment edits act within that
 * range.
 */
package com.altatix.client.request

// Requests of code review, bug review and change pages; base and head name a range of the open repository.

data class GitHubLoginRequest(val host: String? = null)
/**
 * number defaults to 0 when the body leaves it out.
 */
data class PullRequestNumberRequest(val number: Int = 0, val repository: String? = null)
/**
 * base and head are plain strings that default to empty here, unlike the nullable pair of draft
 * requests.
 */
data class CreatePullRequestRequest(val title: String = "", val body: String = "", val base: String = "", val head: String = "", val draft: Boolean = false, val repository: String? = null)
data class BriefingCaptionsRequest(val base: String? = null, val head: String? = null)
data class AnalysisTriageRequest(val base: String? = null, val head: String? = null)
data class DraftRangeRequest(val base: String? = null, val head: String? = null)
data class DraftRestoreRequest(val base: String? = null, val head: String? = null, val id: String = "")
data class DraftReviewRequest(val base: String? = null, val head: String? = null, val lenses: List<String> = emptyList(), val focus: String? = null)
data class DraftSummaryRequest(val base: String? = null, val head: String? = null, val summary: String = "")
data class DraftCommentAddRequest(val base: String? = null, val head: String? = null, val path: String = "", val line: Int = 0, val body: String = "")
/**
 * body and line are nullable, so an update can carry only one of them.
 */
data class DraftCommentUpdateRequest(val base: String? = null, val head: String? = null, val id: String = "", val body: String? = null, val line: Int? = null)
/**
 * event defaults to COMMENT, one of GitHub's review event names.
 */
data class PostReviewRequest(val base: String? = null, val head: String? = null, val number: Int = 0, val event: String = "COMMENT", val repository: String? = null)
data class ReviewRuleRequest(val id: String? = null, val title: String = "", val text: String = "")
data class ReviewRuleDeleteRequest(val id: String = "")
data class RuleProfileRequest(val rules: List<String> = emptyList(), val notes: String = "")
data class CustomRuleDraftRequest(val description: String = "")
data class CustomRuleRequest(val id: String? = null, val title: String = "", val pattern: String = "", val message: String = "")
data class CustomRuleDeleteRequest(val id: String = "")
data class CommitMessageRequest(val paths: List<String> = emptyList())
data class CommitRequest(val message: String = "", val paths: List<String> = emptyList(), val amend: Boolean = false, val push: Boolean = false)
/**
 * Has no fields, so a push body carries nothing to read.
 */
class PushRequest
data class PresentationRequest(val base: String? = null, val head: String? = null)
/**
 * base and head are non-null strings that default to empty, as in the requirement requests below.
 */
data class ReviewTestRequest(val base: String = "", val head: String = "", val provider: String? = null, val focus: String? = null)
/** A pull request ([number]), a terminal session ([id]) or plain text, as a requirements source. */
data class RequirementSourceRequest(val base: String = "", val head: String = "", val kind: String = "text", val number: Int? = null, val id: String? = null, val title: String? = null, val text: String? = null)
/**
 * requirements is the whole text saved for the base and head range.
 */
data class RequirementsSaveRequest(val base: String = "", val head: String = "", val requirements: String = "")
