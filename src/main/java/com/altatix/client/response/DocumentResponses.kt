/*
 * Carries documents as plain values: a preview with sizes and an excerpt, or the parsed text with
 * a truncated flag.
 */
package com.altatix.client.response

/** What a document is, and the start of its text. */
data class DocumentPreview(
    val name: String,
    val mime: String,
    val kind: String,
    val bytes: Int,
    val pages: Int?,
    val characters: Int,
    val excerpt: String,
)

data class ParsedDocument(val name: String, val mime: String, val pages: Int?, val text: String, val truncated: Boolean)
