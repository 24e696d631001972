package com.altatix.stresstest

/** A refusal of this feature, answered with [status] and [message]. */
class StressTestException(val status: Int, override val message: String) : RuntimeException(message)
