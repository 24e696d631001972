package com.altatix.apidoc

/** A refusal of this feature, answered with [status] and [message]. */
class ApiDocException(val status: Int, override val message: String) : RuntimeException(message)
