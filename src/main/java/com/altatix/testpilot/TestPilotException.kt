package com.altatix.testpilot

/** A refusal of this feature, answered with [status] and [message]. */
class TestPilotException(val status: Int, override val message: String) : RuntimeException(message)
