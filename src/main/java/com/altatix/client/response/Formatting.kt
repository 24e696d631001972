/*
 * Answers of formatting: one file's formatted text with a changed flag and an optional edit, and
 * each language's formatter beside the current FormatterSettings.
 */
package com.altatix.client.response

import com.altatix.client.request.FormatterSettings

data class FormatResponse(val file: String, val formatter: String, val text: String, val changed: Boolean, val edit: String? = null)

/** [available] says whether this machine has the formatter [command] names. */
data class FormatterInfo(val language: String, val command: String, val available: Boolean)

data class FormatterStatus(val settings: FormatterSettings, val formatters: List<FormatterInfo>)
