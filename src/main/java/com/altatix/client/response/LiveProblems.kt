/*
 * Values of live checking for one file: problems at a line and character with a severity and
 * source, the fixes offered, and an applied fix's edit paired with a LiveProblemsResponse.
 */
package com.altatix.client.response

data class LiveProblem(val id: String, val line: Int, val character: Int, val severity: String, val message: String, val source: String)

/** [checker] names what checked the file; null when nothing on this machine checks its language. */
data class LiveProblemsResponse(val file: String, val checker: String?, val problems: List<LiveProblem>)

/** A fix replaces [length] characters at [line]:[character] with [text]. */
data class LiveFix(val id: String, val problem: String, val title: String, val line: Int, val character: Int, val length: Int, val text: String)

data class LiveFixResponse(val edit: String, val problems: LiveProblemsResponse)
