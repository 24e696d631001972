package com.altatix.tracer

/** A refusal of this feature, answered with [status] and [message]. */
class TracerException(val status: Int, override val message: String) : RuntimeException(message)
