package com.altatix.vcs

/** A refusal of this feature, answered with its own [code], [message] and [status]. */
class VcsException(val code: String, override val message: String, val status: Int = 400) : RuntimeException(message)
