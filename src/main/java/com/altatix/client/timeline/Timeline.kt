/*
 * Values of the history timeline: totals with weeks, one week's commits with lines added and
 * deleted and files touched, the tree at a commit, and week summaries. A summary moves from
 * writing to done in TimelineWriting, and TimelineSummary's summary is nullable.
 */
package com.altatix.client.timeline

/** A repository's history by week, newest first. */
data class TimelineResponse(val commits: Int, val authors: List<String>, val weeks: List<TimelineWeek>)

/** One week, from its Monday [start]. */
data class TimelineWeek(val start: String, val commits: Int, val authors: List<String>, val added: Int, val deleted: Int)

/** A commit; [index] counts from the newest, 0. */
data class TimelineCommit(val index: Int, val sha: String, val author: String, val time: Long, val subject: String, val added: Int, val deleted: Int, val files: List<String>)

data class TimelineWeekResponse(val start: String, val commits: List<TimelineCommit>)

/** The files of the tree at a commit. */
data class TimelineTree(val index: Int, val sha: String, val files: List<String>)

data class TimelineSummary(val start: String, val summary: String?)

/** A week's summary being written ([state] writing) or written (done). */
data class TimelineWriting(val start: String, val state: String, val summary: String? = null)
