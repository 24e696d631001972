package com.altatix.cli.controller.code

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.live.LiveBrowser
import com.altatix.cli.controller.LiveScreenLink
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason
import java.net.URI

/**
 * The live browser link for the Web Search page.
 *
 * One connection drives one browser that opens the address passed by the viewer.
 * Anything that is not an http(s) web address is refused.
 *
 * @param make builds the [LiveBrowser] one connection owns.
 */
class WebSearchScreenController(
    private val make: () -> LiveBrowser = { LiveBrowser(visible = true) },
) {

    fun register(routes: Route) {
        routes.socket("/api/websearch/screen", LiveScreenLink.SCREEN) {
            val query = call.request.queryParameters
            // Only http(s) web addresses are accepted.
            val webAddress = query["url"]?.takeIf { isWebAddress(it) }
            if (webAddress == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "That is not a web address.")
                return@socket
            }
            // The browser is built only after the address passes the check, so a refused address
            // never starts one.
            val browser = make()
            try {
                val viewport = LiveScreenLink.viewport(query["width"], query["height"])
                // Scale factor, clamped to 1..2.
                val scale = (query["scale"]?.toDoubleOrNull() ?: 1.0).coerceIn(1.0, 2.0)
                // A scale of "3" becomes 2.0, and a missing or non-numeric scale becomes 1.0.
                browser.open(webAddress, viewport, scale)
            } catch (missing: AutomatorSetupException) {
                // The browser could not start: tell the viewer why and close.
                browser.close()
                close(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    (missing.message ?: "Chrome could not start.").take(120),
                )
                return@socket
            } catch (failed: Throwable) {
                // Any other failure, such as a navigation that times out, closes the browser too.
                browser.close()
                throw failed
            }
            // Navigations are checked against the same rule as the opening address.
            try {
                LiveScreenLink.serve(this, browser, Companion::isWebAddress)
            } finally {
                // runCatching stops a throwing stop from skipping close.
                runCatching { browser.stop() }
                browser.close()
            }
        }
    }

    companion object {
        /**
         * True only for http(s) addresses that parse as a URI and have a host.
         */
        fun isWebAddress(address: String): Boolean {
            val parsed = runCatching { URI(address) }.getOrNull() ?: return false
            return parsed.scheme?.lowercase() in setOf("http", "https") && !parsed.host.isNullOrBlank()
        }
    }
}
