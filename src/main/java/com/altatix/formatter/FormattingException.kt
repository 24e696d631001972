package com.altatix.formatter

/** A refusal of this feature, answered with [status] and [message]. */
class FormattingException(val status: Int, override val message: String) : RuntimeException(message)
