/*
 * Bodies for renaming, text search, replace and applying a plan; search, like rename, can take
 * unsaved buffers by path.
 */
package com.altatix.client.request

/**
 * text is the optional unsaved buffer of file.
 */
data class PrepareRenameRequest(val file: String, val line: Int, val character: Int, val text: String? = null)

/** [buffers] are the editor's unsaved files, by path; they are read instead of the disk. */
data class RenameRequest(
    val file: String,
    val line: Int,
    val character: Int,
    val newName: String,
    val buffers: Map<String, String> = emptyMap(),
)

/**
 * By default the search is plain text, case-insensitive and not whole-word, over an empty folder
 * value, and returns at most 500 results.
 */
data class FindTextRequest(
    val query: String,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWord: Boolean = false,
    val folder: String = "",
    val limit: Int = 500,
    val buffers: Map<String, String> = emptyMap(),
)

/**
 * Wraps a full FindTextRequest, so a replace uses the same matching options as the search.
 */
data class ReplaceRequest(val find: FindTextRequest, val replace: String)

/** [files] limits the apply to some files of the plan; null applies all. */
data class ApplyPlanRequest(val files: List<String>? = null)
