package com.altatix.client.observability

/** A service of the X-Ray service graph and the services it calls. */
data class XRayService(val name: String, val type: String?, val calls: List<String>, val requests: Long, val errors: Long)
