/*
 * Handles a WebSocket route that opens a studio page from the url, width, height and scale query
 * parameters. It streams that page through LiveScreenLink, then releases it when streaming ends or
 * fails.
 */
package com.altatix.cli.controller.run

import com.altatix.cli.controller.LiveScreenLink
import com.altatix.demo.DemoException
import com.altatix.demo.live.StudioBrowser
import com.altatix.websocket.socket

import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason

/**
 * Mirrors a demo app opened in [StudioBrowser] over [LiveScreenLink].
 *
 * The screen is opened when the socket connects and released when it ends.
 */
class DemoScreenController(private val studio: StudioBrowser) {
    fun register(routes: Route) {
        routes.socket("/api/demo/live/screen", LiveScreenLink.SCREEN) {
            val q = call.request.queryParameters
            // A missing or non-numeric scale falls back to 1.0. Refusals from open close the
            // socket as CANNOT_ACCEPT and return before anything needs releasing.
            val opened = try {
                studio.open(
                    url = q["url"].orEmpty(),
                    viewport = LiveScreenLink.viewport(q["width"], q["height"]),
                    scale = q["scale"]?.toDoubleOrNull() ?: 1.0,
                )
            } catch (refused: DemoException) {
                // Cuts the reason to 120 characters to keep the close frame small.
                close(CloseReason.Codes.CANNOT_ACCEPT, refused.message.orEmpty().take(120))
                return@socket
            } catch (refused: IllegalArgumentException) {
                close(CloseReason.Codes.CANNOT_ACCEPT, refused.message.orEmpty().take(120))
                return@socket
            }
            // The finally block releases the opened page even if serve throws or the client
            // disconnects.
            try {
                LiveScreenLink.serve(this, opened.browser) { LOCAL.containsMatchIn(it) }
            } finally {
                studio.release(opened)
            }
        }
    }

    private companion object {
        /** Matches URLs on a loopback host: localhost, 127.0.0.1 or [::1]. */
        val LOCAL = Regex("^https?://(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?(/|$)")
    }
}
