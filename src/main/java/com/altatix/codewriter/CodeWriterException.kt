package com.altatix.codewriter

/** A refusal of this feature; a [hint] says what to do about it. */
class CodeWriterException(val status: Int, override val message: String, val hint: String? = null) : RuntimeException(message)
