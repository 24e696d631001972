/*
 * Editor request bodies for completion, signature help, hover, highlights and inline suggestions;
 * each names a file and a cursor position, and most send the buffer text.
 */
package com.altatix.client.request

/** [text] is the file as the editor holds it; [line] counts from 1, [character] from 0. */
data class CompletionRequest(val file: String, val line: Int, val character: Int, val text: String, val limit: Int = 50)

data class CompletionResolveRequest(val id: String)

/**
 * file defaults to empty, so only label is needed.
 */
data class CompletionChosenRequest(val label: String, val file: String = "")

data class SignatureRequest(val file: String, val line: Int, val character: Int, val text: String)

/**
 * text is nullable only here, so a hover can be asked without the buffer.
 */
data class HoverRequest(val file: String, val line: Int, val character: Int, val text: String? = null)

data class HighlightRequest(val file: String, val line: Int, val character: Int, val text: String)

/**
 * language is optional beside the file name.
 */
data class InlineSuggestRequest(val file: String, val line: Int, val character: Int, val text: String, val language: String? = null)

/** [accepted] says whether suggestion [id] was taken; [shown] lists the others that were shown. */
data class InlineOutcomeRequest(val id: String, val accepted: Boolean, val shown: List<String> = emptyList())
