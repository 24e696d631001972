/*
 * Checks the device query parameter against the controller's device pattern and rejects a mismatch
 * with a 400. It then turns that device's live screen frame flow into base64 strings and hands
 * them to the shared SSE helper, which sends each one as a "frame" event.
 */
package com.altatix.cli.controller.review

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.screen.LiveScreen
import com.altatix.http.sse
import io.ktor.server.routing.RoutingContext
import java.util.Base64
import kotlinx.coroutines.flow.map

/**
 * SSE route that streams JPEG frames of a device's screen as base64 strings.
 */
internal class FramesRoute(
    private val controller: FindBugsController,
    private val routing: RoutingContext,
) {
    suspend operator fun invoke() {
        // A missing parameter becomes an empty string and surrounding whitespace is dropped before
        // matching.
        val device = routing.call.request.queryParameters["device"].orEmpty().trim()
        if (!FindBugsController.DEVICE.matches(device)) {
            throw FindBugsException(400, "Name a phone or simulator by its id.")
        }
        // Each frame is encoded only when the flow emits it, and each call of the pause lambda
        // builds and invokes a new DefaultFramePause.
        sse(
            routing.call,
            LiveScreen.of(device, { DefaultFramePause()() }).frames().map { Base64.getEncoder().encodeToString(it) },
            5_000L,
        ) { stream, jpeg ->
            stream.send("frame", mapOf("jpeg" to jpeg))
        }
    }
}
