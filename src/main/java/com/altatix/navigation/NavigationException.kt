package com.altatix.navigation

/** A refusal of this feature, answered with [status] and [message]. */
class NavigationException(val status: Int, override val message: String) : RuntimeException(message)
