package com.altatix.scenedirector

/** A refusal of this feature, answered with [status] and [message]. */
class DirectorException(val status: Int, override val message: String) : RuntimeException(message)
