package com.altatix.toolchain

/** A refusal of this feature, answered with [status] and [message]. */
class ToolchainException(val status: Int, override val message: String) : RuntimeException(message)
