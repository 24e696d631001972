/*
 * Request bodies for the code gym: starting a rep, sending reasoning or code, submitting, running,
 * pasting a problem and setting its samples. Every field has a default, so each can be built with
 * no arguments, giving empty text, empty lists and null for the optional choices.
 */
package com.altatix.codegym.wire

import com.altatix.codegym.Example

/** Starts a rep of [problemId], or of the next problem of today's workout when it is absent. */
data class NewRepRequest(val problemId: String? = null, val language: String = "python")

/** The learner's reasoning so far, for the coach to answer. */
data class ThinkRequest(val text: String = "")

data class CodeRequest(val code: String = "")

data class SubmitRequest(val code: String = "", val language: String? = null)

/** Runs [code] on the problem's examples, or on [input] alone when it is given. */
data class RunRequest(val code: String = "", val input: String? = null, val language: String? = null)

/** A problem pasted as text; Input:/Output: pairs in the text become examples when none are sent. */
data class PasteRequest(val text: String = "", val title: String? = null, val examples: List<Example> = emptyList(), val tests: List<Example> = emptyList())

data class SamplesRequest(val examples: List<Example> = emptyList())
