package com.altatix.stamp

/** A refusal of this feature, answered with [status] and [message]. */
class StampException(val status: Int, override val message: String) : RuntimeException(message)
