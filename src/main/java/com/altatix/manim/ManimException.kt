package com.altatix.manim

/** A refusal of this feature, answered with [status] and [message]. */
class ManimException(val status: Int, override val message: String) : RuntimeException(message)
