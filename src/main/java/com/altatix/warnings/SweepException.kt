package com.altatix.warnings

/** A refusal of this feature, answered with [status] and [message]. */
class SweepException(val status: Int, override val message: String) : RuntimeException(message)
