package com.altatix.client.request

/** Formats [file] ([text] when given, else the disk file); [save] writes the result back. */
data class FormatRequest(val file: String, val text: String? = null, val save: Boolean = false)

/**
 * [commands] replace the formatter of a language: a command line that reads the text on stdin and
 * writes it formatted, where {file}, {indent} and {width} are filled in.
 */
data class FormatterSettings(
    val indent: Int = 4,
    val lineWidth: Int = 100,
    val javaStyle: String = "aosp",
    val commands: Map<String, String> = emptyMap(),
)
