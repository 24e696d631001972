/*
 * Holds the data the code gym keeps and returns. This covers problems with visible examples and
 * hidden tests, and reps that copy a problem's title, statement and examples when they start. It
 * also covers run reports, submissions, and the overview with its stats. GymState bundles
 * everything into the single saved file.
 */
package com.altatix.codegym

/** One case: what the program reads on standard input and what it must print. */
data class Example(val input: String = "", val output: String = "")

data class Problem(
    val id: String,
    val title: String,
    val statement: String,
    val examples: List<Example>,
    val tests: List<Example>,
    val pasted: Boolean,
    val createdAt: String,
)

/**
 * solved and reps are counted from this problem's reps each time, not stored.
 */
data class ProblemSummary(val id: String, val title: String, val pasted: Boolean, val solved: Boolean, val reps: Int)

data class Turn(val role: String, val text: String)

/** One attempt at a problem. [status] is open, solved or gave-up. */
data class Rep(
    val id: String,
    val problemId: String,
    val title: String,
    val statement: String,
    val examples: List<Example>,
    val language: String,
    val startedAt: String,
    val status: String = "open",
    val code: String = "",
    val talk: List<Turn> = emptyList(),
    val hints: Int = 0,
    val finishedAt: String? = null,
)

/**
 * expected is null when a run does not compare output. error holds a timeout message or the
 * failing program's stderr.
 */
data class CaseResult(val input: String, val expected: String?, val actual: String, val passed: Boolean, val error: String?, val millis: Long)

data class RunReport(val passed: Int, val total: Int, val cases: List<CaseResult>)

data class Submission(val id: String, val repId: String, val problemId: String, val language: String, val code: String, val passed: Int, val total: Int, val at: String)

data class Feedback(val text: String)

data class Workout(val date: String, val problems: List<ProblemSummary>)

data class GymOverview(val languages: List<String>, val workout: Workout?, val open: List<Rep>, val problems: List<ProblemSummary>, val stats: GymStats)

/**
 * perDay maps a UTC date to its rep count, and streak counts consecutive days with reps, ending
 * today.
 */
data class GymStats(val days: Int, val reps: Int, val solved: Int, val gaveUp: Int, val submissions: Int, val perDay: Map<String, Int>, val streak: Int)

/** Everything the gym keeps, in one file. */
internal data class GymState(
    val problems: List<Problem> = emptyList(),
    val reps: List<Rep> = emptyList(),
    val submissions: List<Submission> = emptyList(),
    val workout: Workout? = null,
)
