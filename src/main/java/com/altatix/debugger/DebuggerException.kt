package com.altatix.debugger

/** A refusal of this feature, answered with [status] and [message]. */
class DebuggerException(val status: Int, override val message: String) : RuntimeException(message)
