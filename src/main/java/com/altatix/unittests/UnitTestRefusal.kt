package com.altatix.unittests

/** A refusal of this feature, answered with [status] and [message]. */
class UnitTestRefusal(val status: Int, override val message: String) : RuntimeException(message)
