package com.altatix.investigator

/** A refusal of this feature, answered with [status] and [message]. */
class InvestigationException(val status: Int, override val message: String) : RuntimeException(message)
