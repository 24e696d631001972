package com.altatix.cli.controller.code

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.live.LiveBrowser
import com.altatix.cli.controller.LiveScreenLink
import com.altatix.codemap.CodeMapManager
import com.altatix.websocket.socket

import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason

import java.net.URI

/**
 * Streams the website this repository names over the live screen link. Navigation is limited to
 * the declared site and its subdomains.
 */
class WebsiteScreenController(
    private val codemap: CodeMapManager,
    private val make: () -> LiveBrowser = { LiveBrowser() }
) {

    fun register(routes: Route) {
        routes.socket("/api/codemap/website/screen", LiveScreenLink.SCREEN) {
            val query = call.request.queryParameters
            // A failing overview counts as no website.
            val website = runCatching { codemap.overview().brand.website }.getOrNull()
                ?: return@socket close(CloseReason.Codes.CANNOT_ACCEPT, "This repository names no website.")
            val browser = make()
            try {
                browser.open(
                    page = website,
                    viewport = LiveScreenLink.viewport(query["width"], query["height"]),
                    scale = (query["scale"]?.toDoubleOrNull() ?: 1.0).coerceIn(1.0, 2.0)
                )
            } catch (missing: AutomatorSetupException) {
                // The browser exists even though opening failed, so it is released before closing
                // the socket.
                browser.close()
                // A close frame has room for only 123 bytes of reason text, so long messages are
                // cut to 120 characters.
                return@socket close(CloseReason.Codes.CANNOT_ACCEPT, (missing.message ?: "Chrome could not start.").take(120))
            } catch (failed: Throwable) {
                // Any other failure, such as a navigation that times out, closes the browser too.
                browser.close()
                throw failed
            }
            try {
                LiveScreenLink.serve(this, browser) { address ->
                    sameSite(address, website)
                }
            } finally {
                // Stopping may fail; the browser is closed either way.
                runCatching { browser.stop() }
                browser.close()
            }
        }
    }

    companion object {
        /**
         * Declared site and its subdomains, over http or https.
         * Ports are ignored; only the host is compared.
         */
        fun sameSite(address: String, website: String): Boolean {
            val uri = runCatching { URI(address) }.getOrNull() ?: return false
            // A website without a host part, such as one lacking a scheme, makes every address
            // fail.
            val domain = runCatching { URI(website).host }.getOrNull()?.lowercase() ?: return false
            val host = uri.host?.lowercase() ?: return false
            return uri.scheme in setOf("http", "https") && (host == domain || host.endsWith(".$domain"))
        }
    }
}
