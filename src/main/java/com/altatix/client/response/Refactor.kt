/*
 * Values of renames and refactors: a prepared rename with its span and its occurrence and file
 * counts, plain-text matches with a truncated flag, a plan giving each file's matches and planned
 * text, and the set of edits an apply produced.
 */
package com.altatix.client.response

data class PrepareRenameResponse(val name: String, val file: String, val line: Int, val start: Int, val end: Int, val occurrences: Int, val files: Int)

data class TextMatch(val file: String, val line: Int, val character: Int, val length: Int, val preview: String)

data class FindTextResponse(val query: String, val matches: List<TextMatch>, val truncated: Boolean)

/** One file of a plan: its text as planned, and the version of the disk file it was made from. */
data class PlannedFile(val path: String, val version: String, val changes: List<TextMatch>, val after: String)

data class RefactorPlan(val id: String, val title: String, val createdAt: Long, val files: List<PlannedFile>)

/** The edits one apply made, undone together. */
data class RefactorSet(val id: String, val plan: String, val edits: List<String>, val files: List<String>, val undone: Boolean = false)
