package com.altatix.runner

/** A refusal of this feature, answered with [status] and [message]. */
class RunnerException(val status: Int, override val message: String) : RuntimeException(message)
