/*
 * Editor answers: completion items and a resolved item, signatures, hover, highlights, and inline
 * suggestions with their sign-in status.
 */
package com.altatix.client.response

/**
 * id is optional and null by default.
 */
data class CompletionItem(val label: String, val kind: String, val detail: String, val id: String? = null)

data class CompletionResponse(val prefix: String, val items: List<CompletionItem>)

data class ResolvedCompletion(val id: String, val label: String, val kind: String, val file: String, val line: Int, val declaration: String, val doc: String)

data class SignatureResponse(val name: String, val label: String, val parameters: List<String>, val activeParameter: Int)

data class HoverResponse(val name: String, val kind: String, val file: String, val line: Int, val declaration: String, val doc: String)

/**
 * A range is a line, a start character and a length; write flags a write.
 */
data class HighlightRange(val line: Int, val character: Int, val length: Int, val write: Boolean)

data class HighlightsResponse(val name: String, val ranges: List<HighlightRange>)

/**
 * user, command, userCode and verificationUri are all null by default.
 */
data class InlineStatus(
    val installed: Boolean,
    val running: Boolean,
    val signedIn: Boolean,
    val user: String? = null,
    val command: String? = null,
    val userCode: String? = null,
    val verificationUri: String? = null,
)

/**
 * A suggestion spans character to endCharacter on line.
 */
data class InlineSuggestion(val id: String, val text: String, val line: Int, val character: Int, val endCharacter: Int)

data class InlineSuggestResponse(val suggestions: List<InlineSuggestion>)
