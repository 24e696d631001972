package com.altatix.refactor

/** A refusal of this feature; a [hint] says what to do about it. */
class RefactorException(val status: Int, override val message: String, val hint: String? = null) : RuntimeException(message)
