/*
 * Turns a filled request into a java.net.http HttpRequest: it checks the URL, picks a string body
 * or no body, and sets the uppercased method and the timeout. It then copies every header the
 * client accepts.
 */
package com.altatix.apiclient

import java.net.URI
import java.net.http.HttpRequest
import java.time.Duration

/** A request with its variables filled and its auth turned into headers, ready to send. */
data class PreparedRequest(val method: String, val url: String, val headers: Map<String, String>, val body: String?) {
    fun http(timeout: Duration = Duration.ofSeconds(30)): HttpRequest {
        // A URL that fails to parse, or has a scheme other than http or https, is refused with
        // 400. A relative URL has no scheme, so it is refused too.
        val uri = runCatching { URI.create(url) }.getOrNull()?.takeIf { it.scheme == "http" || it.scheme == "https" }
            ?: throw ApiClientException(400, "This is not an http(s) URL: $url")
        val publisher = body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()
        val builder = HttpRequest.newBuilder(uri).timeout(timeout).method(method.uppercase(), publisher)
        // The client sets these itself and refuses them as headers.
        headers.filterKeys { it.lowercase() !in RESTRICTED }.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }

    private companion object {
        /**
         * Names are compared lowercased, so Host or Content-Length are caught as well.
         */
        val RESTRICTED = setOf("host", "content-length", "connection", "expect", "upgrade")
    }
}
