/*
 * Checks that an origin names this machine: its host must resolve only to loopback addresses, and
 * the origin must start with http.
 */
package com.altatix.automator.site

import java.net.InetAddress
import java.net.URI

object Origins {
    /** [origin] itself when its host is this machine; anything else is refused. */
    fun requireLoopback(origin: String): String {
        val host = runCatching { URI(origin).host }.getOrNull()?.removePrefix("[")?.removeSuffix("]")
        val local = host != null && runCatching { InetAddress.getAllByName(host).all { it.isLoopbackAddress } }.getOrDefault(false)
        require(local && origin.startsWith("http")) { "Only apps on this machine are reached, not $origin." }
        return origin
    }
}
