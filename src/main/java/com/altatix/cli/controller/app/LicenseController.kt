/*
 * Exposes the license gate over local HTTP and WebSocket routes. Read routes return the gate's
 * current state. Write routes parse small JSON bodies, answer malformed input with 400, and wrap
 * gate calls in validated so argument errors also become 400. Sign-in takes two calls: login opens
 * the system browser, and complete exchanges the returned code and challenge while reporting
 * progress through the notifier. The live socket pushes every state the gate emits as a JSON text
 * message.
 */
package com.altatix.cli.controller.app

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.http.HttpError
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.license.DesktopFeature
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.websocket.Message
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.net.URI
import kotlinx.coroutines.flow.map

/** Local HTTP and WebSocket routes for the license state, sign-in and desktop usage sharing. */
internal class LicenseController(
    private val gate: LicenseGate,
    private val port: Int,
    private val notifier: Notifier,
) {
    fun register(routes: Route) {
        routes.get("/api/license/status") {
            call.json(gate.snapshot())
        }
        routes.get("/api/license/usage-sharing") {
            call.json(
                mapOf(
                    "available" to gate.usageSharingAvailable,
                    "enabled" to gate.sharesDesktopUsage(),
                )
            )
        }
        routes.post("/api/license/usage-sharing") {
            val body = call.body(maxBytes = 256)
            // Only a real JSON boolean passes; a missing field or a string such as "true" ends in
            // 400.
            val enabled = body["enabled"]?.takeIf { it.isBoolean }?.booleanValue()
                ?: throw HttpError(400, "Choose whether to share desktop usage.")
            validated { gate.shareDesktopUsage(enabled) }
            // The reply reads the gate again, so it shows the setting the gate actually holds
            // rather than echoing the request.
            call.json(
                mapOf(
                    "available" to gate.usageSharingAvailable,
                    "enabled" to gate.sharesDesktopUsage(),
                )
            )
        }
        routes.post("/api/license/feature-click") {
            val body = call.body(maxBytes = 256)
            // A missing field becomes an empty key, so any key that fromKey does not map to a
            // feature ends in 400.
            val key = body["feature"]?.asString().orEmpty()
            val feature = DesktopFeature.fromKey(key)
                ?: throw HttpError(400, "Unknown desktop feature.")
            gate.recordFeatureClick(feature)
            call.json(true)
        }
        routes.socket("/api/license/live") {
            gate.snapshot()
            // Each state is wrapped as {"type":"license","status":state}; awaitClose keeps the
            // socket open while forwarding continues.
            forward(gate.states.map { state ->
                Message.Text(Json.write(mapOf("type" to "license", "status" to state)))
            })
            awaitClose()
        }
        // The preview route is registered only when the gate is in development mode.
        if (gate.development) {
            routes.post("/api/license/preview") {
                val enabled = call.body(maxBytes = 256)["enabled"]
                    ?.takeIf { it.isBoolean }
                    ?.booleanValue()
                    ?: throw HttpError(400, "Choose a login mode")
                call.json(gate.preview(enabled))
            }
        }
        routes.get("/api/license/picture") {
            val picture = gate.picture() ?: throw HttpError(404, "No picture")
            // 86400 seconds lets the browser privately cache the picture for one day.
            call.response.header("Cache-Control", "private, max-age=86400")
            call.respondBytes(picture.bytes, ContentType.parse(picture.contentType))
        }
        routes.post("/api/license/login") {
            // With no signup field, the login defaults to sign-in rather than sign-up.
            val signup = call.body(maxBytes = 256)["signup"]?.asBoolean() ?: false
            val url = validated { gate.login(port, signup) }
            // The browser opens on the host before the reply; the URL is also returned to the
            // client.
            BrowserController.openWithSystem(URI(url))
            call.json(mapOf("url" to url))
        }
        routes.post("/api/license/complete") {
            val body = call.body(maxBytes = 1024)
            // The work item starts before the exchange, so it has to end as done or failed on
            // every path.
            val work = notifier.begin(Work("license-login", "Subscription check"))
            try {
                val status = validated {
                    gate.complete(
                        body["code"]?.asString().orEmpty(),
                        body["challenge"]?.asString().orEmpty(),
                    )
                }
                if (status.valid) work.done() else work.failed(status.message)
                call.json(status)
            } catch (error: Exception) {
                work.failed("Sign-in could not finish.")
                // Rethrowing after marking the work failed lets the usual error response still
                // reach the client.
                throw error
            }
        }
    }

    /**
     * Only IllegalArgumentException becomes a 400, using its message or a fallback; other
     * exceptions pass through unchanged.
     */
    private inline fun <T> validated(action: () -> T): T = try {
        action()
    } catch (error: IllegalArgumentException) {
        throw HttpError(400, error.message ?: "Invalid login")
    }
}
