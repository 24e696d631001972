package com.altatix.observability

/** A refusal of this feature, answered with [status] and [message]. */
class ObservationRefusal(val status: Int, override val message: String) : RuntimeException(message)
