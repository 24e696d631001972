package com.altatix.demo

/** A refusal of this feature, answered with [status] and [message]. */
class DemoException(val status: Int, override val message: String) : RuntimeException(message)
