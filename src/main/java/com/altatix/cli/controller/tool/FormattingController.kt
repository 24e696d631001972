/*
 * Exposes code formatting over HTTP: a posted FormatRequest goes to FormattingManager and its
 * result returns as JSON, while the settings routes read or replace settings through
 * FormatterSettingsManager.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.formatter.FormatterSettingsManager
import com.altatix.formatter.FormattingManager
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class FormattingController(
    private val formatting: FormattingManager,
    private val settings: FormatterSettingsManager,
) {
    /**
     * The GET and POST settings routes share one path and differ only by method.
     */
    fun register(routes: Route) {
        routes.post("/api/code/format") {
            val request = call.body(FormatRequest::class.java)
            call.json(formatting.format(request))
        }
        routes.get("/api/code/format/settings") {
            call.json(settings.status())
        }
        routes.post("/api/code/format/settings") {
            // The reply is whatever save returns, not the posted body.
            val updated = settings.save(call.body(FormatterSettings::class.java, 64000))
            call.json(updated)
        }
    }
}
