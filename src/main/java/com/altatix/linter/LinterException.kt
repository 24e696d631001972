package com.altatix.linter

/** A refusal of this feature, answered with [status] and [message]. */
class LinterException(val status: Int, override val message: String) : RuntimeException(message)
