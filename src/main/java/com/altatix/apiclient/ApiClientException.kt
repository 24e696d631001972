package com.altatix.apiclient

/** A refusal of this feature, answered with [status] and [message]. */
class ApiClientException(val status: Int, override val message: String) : RuntimeException(message)
