/*
 * Serves a POST endpoint that reads a JSON body, takes its "url" field and checks it before
 * handing it to an opener. Rejected input gets a 400 response, and any exception the opener throws
 * becomes a 502 response. On success the endpoint echoes the parsed address. The default opener
 * picks a native command from the OS name and starts it as a process without waiting for it to
 * finish.
 */
package com.altatix.cli.controller.app

import com.altatix.http.HttpError
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Opens UI-supplied links in the system browser. Only http(s) addresses with a host
 * and no user info are accepted.
 */
class BrowserController(private val open: suspend (URI) -> Unit = ::openWithSystem) {
    fun register(routes: Route) {
        routes.post("/api/browser/open") {
            val body = call.body<JsonNode>(MAX_BODY)
            val raw = body["url"]?.asString().orEmpty()
            // The URI constructor throws on malformed text, so runCatching turns that into null
            // and the input is rejected with a 400 response.
            val uri = runCatching { URI(raw) }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            if (uri == null || scheme !in SCHEMES || uri.host.isNullOrBlank() || uri.userInfo != null || raw.length > MAX_URL) {
                throw HttpError(400, "Only an http or https address can be opened.")
            }
            try {
                open(uri)
            } catch (e: Exception) {
                // Any exception the opener throws, including a failure to start the process,
                // becomes a 502 that carries its message.
                throw HttpError(502, "The system could not open that address: ${e.message ?: "no opener"}")
            }
            call.json(mapOf("opened" to uri.toString()))
        }
    }

    companion object {
        internal val SCHEMES = setOf("http", "https")
        private const val MAX_BODY = 8 * 1024
        private const val MAX_URL = 4 * 1024

        /** Hand [uri] to the desktop's default browser via its native opener. */
        suspend fun openWithSystem(uri: URI) {
            // For example, "Mac OS X" picks open, "Windows 11" picks rundll32, and any other OS
            // falls back to xdg-open.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            val command = when {
                os.contains("mac") -> listOf("open", uri.toString())
                os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
                else -> listOf("xdg-open", uri.toString())
            }
            // start() returns once the process is launched, and it is never awaited. The blocking
            // spawn runs on the IO dispatcher.
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }
        }
    }
}
