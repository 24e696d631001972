package com.altatix.compiler

/** A refusal of this feature, answered with [status] and [message]. */
class CompilerException(val status: Int, override val message: String) : RuntimeException(message)
