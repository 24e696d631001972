/*
 * Bodies for checking a file live, listing and applying fixes for a problem, and forgetting a
 * file.
 */
package com.altatix.client.request

/** [text] is the editor's buffer; without it the file on disk is checked. */
data class LiveCheckRequest(val file: String, val text: String? = null)

data class LiveFixesRequest(val file: String, val problem: String)

data class LiveFixRequest(val file: String, val fix: String)

data class LiveForgetRequest(val file: String)
