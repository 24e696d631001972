package com.altatix.client.request

/** PUT /api/dashboard/branch: the branch the dashboard reads. */
data class DashboardBranchRequest(val name: String = "")

/** POST /api/dashboard/authors/insights: what to ask beside the usual. */
data class AuthorInsightsRequest(val prompt: String? = null)

/** POST /api/dashboard/authors/review: a [fresh] review is written again even when one is kept. */
data class AuthorReviewRequest(val prompt: String? = null, val fresh: Boolean = false)

/** One earlier line of a chat about an author. */
data class AuthorChatLine(val role: String = "user", val text: String = "")

/** POST /api/dashboard/authors/chat: a question, the chat so far, and what it is [about] (a file, area or commit). */
data class AuthorChatRequest(val question: String = "", val history: List<AuthorChatLine> = emptyList(), val about: String? = null)

/** PUT /api/dashboard/github-account: the GitHub login of an author. */
data class GitHubAccountRequest(val login: String = "")

/** PUT /api/git/repository: the repository, relative to the open folder. */
data class GitRepositoryRequest(val repo: String = "")
