/*
 * Exposes ApiDocManager over HTTP. register attaches five routes to the given Route. Each route
 * reads query parameters or a decoded request body, passes them to one manager method and replies
 * with the result. Four routes reply through json, while export builds its own download response.
 * The controller holds no state other than the shared manager.
 */
package com.altatix.cli.controller.code

import com.altatix.apidoc.ApiDocManager
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ApiDocController(private val docs: ApiDocManager) {

    fun register(routes: Route) {
        routes.get("/api/apidoc/specs") {
            call.json(docs.specs())
        }

        routes.post("/api/apidoc/generate") {
            val request = call.body(ApiDocRequest::class.java)
            call.json(docs.generate(request))
        }

        routes.get("/api/apidoc/handler") {
            // A missing method or path becomes an empty string, not null, before it reaches
            // handler.
            val method = call.request.queryParameters["method"].orEmpty()
            val path = call.request.queryParameters["path"].orEmpty()
            call.json(docs.handler(method, path))
        }

        routes.post("/api/apidoc/description") {
            val request = call.body(OperationDescriptionRequest::class.java)
            call.json(docs.describe(request))
        }

        routes.post("/api/apidoc/export") {
            // When the parameter is absent, format is "json". Any other value goes unchanged to
            // export and into the filename.
            val format = call.request.queryParameters["format"] ?: "json"
            val request = call.body(ApiDocRequest::class.java)
            val document = docs.export(request, format)
            call.response.header("Content-Disposition", "attachment; filename=\"openapi.$format\"")
            // Only the exact string "yaml" gets application/yaml. Every other format, such as
            // "yml" or "YAML", is labelled as JSON.
            val contentType = if (format == "yaml") ContentType.parse("application/yaml") else ContentType.Application.Json
            call.respondText(document, contentType)
        }
    }
}
