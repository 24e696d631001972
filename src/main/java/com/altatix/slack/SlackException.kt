package com.altatix.slack

/** A refusal of this feature, answered with [status] and [message]. */
class SlackException(val status: Int, override val message: String) : RuntimeException(message)
