package com.altatix.completion

/** A refusal of this feature, answered with [status] and [message]. */
class CompletionException(val status: Int, override val message: String) : RuntimeException(message)
