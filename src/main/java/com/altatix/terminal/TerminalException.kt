package com.altatix.terminal

/** A refusal of this feature, answered with [status] and [message]. */
class TerminalException(val status: Int, override val message: String) : RuntimeException(message)
