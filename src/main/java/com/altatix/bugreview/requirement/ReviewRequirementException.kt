package com.altatix.bugreview.requirement

/** A refusal of this feature, answered with [status] and [message]. */
class ReviewRequirementException(val status: Int, override val message: String) : RuntimeException(message)
