/*
 * Many of these types carry base and a nullable head, which together name the range of change they
 * describe; ReviewTestResponse and RequirementsResponse alone make head non-null. Drafts keep
 * their comments, history copies and runs, while presentations and the projector summarise the
 * same files and commits. Several small types share one line each.
 */
package com.altatix.client.response

// Answers of code review, bug review, change pages and the projector.

data class GitHubStatusResponse(val host: String, val signedIn: Boolean, val login: String?, val source: String?, val repository: String?)
/** A device-code sign-in: idle, pending (show [userCode] at [verificationUri]), signedIn, failed or cancelled. */
data class GitHubLoginResponse(val state: String, val userCode: String? = null, val verificationUri: String? = null, val login: String? = null, val error: String? = null)
/**
 * Dates come as strings, not epoch numbers; headSha and every date are nullable.
 */
data class PullRequestSummary(
    val number: Int, val title: String, val state: String, val author: String?, val base: String, val head: String, val headSha: String?,
    val url: String?, val createdAt: String?, val updatedAt: String?, val mergedAt: String?, val closedAt: String?, val body: String,
)
/**
 * page and hasMore let the caller ask for the next page.
 */
data class PullRequestsResponse(val repository: String, val pulls: List<PullRequestSummary>, val page: Int, val hasMore: Boolean)
data class FetchedPullResponse(val number: Int, val title: String, val base: String, val head: String, val headSha: String?)
/**
 * comments is a count; id and url may be null.
 */
data class PostedReviewResponse(val number: Int, val id: Long?, val url: String?, val comments: Int)

/**
 * A lens is a named prompt; ReviewOptionsResponse lists lenses beside branches and a nullable
 * suggestion.
 */
data class ReviewLensResponse(val id: String, val title: String, val prompt: String)
data class ReviewOptionsResponse(val base: String?, val head: String?, val suggestion: String?, val branches: List<String>, val lenses: List<ReviewLensResponse>)
/**
 * preview is optional and null by default.
 */
data class ChangeFileResponse(val path: String, val status: String, val added: Int, val deleted: Int, val preview: String? = null)
/**
 * added and deleted are given beside each file's own counts.
 */
data class BriefingResponse(val base: String, val head: String?, val from: String, val files: List<ChangeFileResponse>, val commits: List<String>, val added: Int, val deleted: Int)
data class StepsResponse(val steps: List<String>)
data class CaptionsResponse(val captions: Map<String, String>)
/**
 * The diagram as Mermaid text, with its kind.
 */
data class DiagramResponse(val kind: String, val mermaid: String)
data class DiagramMarkdownResponse(val markdown: String)

/**
 * A review rule is text only, while a CustomRule carries a pattern to match.
 */
data class ReviewRule(val id: String, val title: String, val text: String)
/** A custom analysis rule: a [pattern] looked for in the added lines. */
data class CustomRule(val id: String, val title: String, val pattern: String, val message: String)
data class RuleProfile(val rules: List<String>, val notes: String)
/**
 * Holds one saved and one proposed RuleProfile, each nullable, beside the custom rules.
 */
data class RepoRulesResponse(val profile: RuleProfile?, val proposal: RuleProfile?, val rules: List<CustomRule>)
/**
 * verdict is null by default; line places text within path.
 */
data class Finding(val id: String, val rule: String, val path: String, val line: Int, val text: String, val message: String, val verdict: String? = null)
data class AnalysisResponse(val base: String, val head: String?, val findings: List<Finding>)

/**
 * lens may be null.
 */
data class DraftComment(val id: String, val path: String, val line: Int, val body: String, val lens: String? = null)
/**
 * A draft ties its comments to a base and head range, with a state and the time it changed; runId
 * is null by default.
 */
data class ReviewDraft(val base: String, val head: String?, val summary: String, val comments: List<DraftComment>, val state: String, val updatedAt: Long, val runId: String? = null)
/**
 * draft is nullable and comes with a state and message.
 */
data class DraftProgressResponse(val base: String, val head: String?, val state: String, val message: String, val draft: ReviewDraft?)
/**
 * A saved copy of a draft with the time it was saved.
 */
data class DraftHistoryItem(val id: String, val savedAt: Long, val draft: ReviewDraft)
/**
 * endedAt and answer are nullable; comments is a count.
 */
data class ReviewRun(val id: String, val lenses: List<String>, val state: String, val startedAt: Long, val endedAt: Long?, val answer: String?, val comments: Int)
data class ReviewedRange(val base: String, val head: String?, val comments: Int, val updatedAt: Long)
/**
 * ahead and behind count commits against upstream, which is nullable like branch.
 */
data class CommitStatusResponse(val branch: String?, val upstream: String?, val ahead: Int, val behind: Int, val files: List<String>, val commits: List<String>)

/**
 * Both label and sha are nullable.
 */
data class PresentationRef(val label: String?, val sha: String?)
data class PresentationDiff(val base: String?, val head: String?)
/** A changed file; [diff] is null for a file the page leaves out (binary or too big). */
data class PresentationFile(val path: String, val status: String, val added: Int, val deleted: Int, val diff: PresentationDiff?)
/**
 * The whole change page: repository, both refs, the files and the commits.
 */
data class PresentationBundle(val repository: String, val title: String, val base: PresentationRef, val head: PresentationRef, val files: List<PresentationFile>, val commits: List<String>)
/**
 * bytes is the size of file; shown and hidden files are counted apart.
 */
data class PresentationExport(val file: String, val bytes: Long, val shownFiles: Int, val hiddenFiles: Int, val highlightedLines: Int)
/**
 * An area sums files, added and deleted lines for one folder.
 */
data class ProjectorArea(val folder: String, val files: Int, val added: Int, val deleted: Int)
/**
 * areas split the summary by folder.
 */
data class ProjectorSummary(val base: String, val head: String?, val files: Int, val added: Int, val deleted: Int, val commits: Int, val areas: List<ProjectorArea>)

/**
 * test is nullable.
 */
data class BugCanvasResponse(val base: String, val head: String?, val files: List<ChangeFileResponse>, val cases: List<String>, val requirements: String, val test: ReviewTestResponse?)
/**
 * log is a list of lines; sessionId, turnId and endedAt are nullable.
 */
data class ReviewTestResponse(val base: String, val head: String, val state: String, val sessionId: String?, val turnId: String?, val log: List<String>, val startedAt: Long, val endedAt: Long?)
data class RequirementSource(val id: String, val kind: String, val title: String, val body: String)
/** The requirements a change is reviewed against; [state] is none, open, confirmed or skipped. */
data class RequirementsResponse(val base: String, val head: String, val state: String, val sources: List<RequirementSource>, val requirements: String, val updatedAt: Long)
data class RequirementSessionResponse(val id: String, val agentName: String, val title: String, val turns: Int, val branch: String?, val updatedAt: Long)
