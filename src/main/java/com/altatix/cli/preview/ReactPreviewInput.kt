package com.altatix.cli.preview

/**
 * The input to a React dev-server preview.
 *
 * @property path The React component file to preview.
 * @property buffers The unsaved contents of files, keyed by path;
 *    empty when nothing is unsaved.
 */
data class ReactPreviewInput(
    val path: String,
    val buffers: Map<String, String> = emptyMap(),
)
