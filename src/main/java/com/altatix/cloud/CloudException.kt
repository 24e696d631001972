package com.altatix.cloud

/** A refusal of this feature, answered with [status] and [message]. */
class CloudException(val status: Int, override val message: String) : RuntimeException(message)
