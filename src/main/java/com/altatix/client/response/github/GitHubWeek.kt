package com.altatix.client.response.github

import com.altatix.client.response.PullRequestSummary

/** A repository's activity over [start]..[end] (dates, inclusive). */
data class GitHubWeekResponse(
    val repository: String, val start: String, val end: String, val opened: Int, val merged: Int, val closed: Int,
    val commits: Int, val pulls: List<PullRequestSummary>, val revision: Long,
)
