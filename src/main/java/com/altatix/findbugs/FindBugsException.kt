package com.altatix.findbugs

/** A refusal of this feature, answered with [status] and [message]. */
class FindBugsException(val status: Int, override val message: String) : RuntimeException(message)
