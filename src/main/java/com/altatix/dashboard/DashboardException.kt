package com.altatix.dashboard

/** A refusal of this feature, answered with its own [code], [message] and [status]. */
class DashboardException(val code: String, override val message: String, val status: Int = 400) : RuntimeException(message)
