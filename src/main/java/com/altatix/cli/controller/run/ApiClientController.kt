package com.altatix.cli.controller.run

import com.altatix.apiclient.ApiClientException
import com.altatix.apiclient.ApiClientManager
import com.altatix.apiclient.ProjectBaseUrls
import com.altatix.apiclient.RequestWriter
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiEnvironments
import com.altatix.client.apiclient.ApiRequestDraftAsk
import com.altatix.client.apiclient.PostmanExport
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.json
import com.altatix.http.sse

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Serves the request-client HTTP API under /api/requests. Drafting needs a writer, and without one
 * it answers 503. The folder lambda defaults to null.
 */
class ApiClientController(
    private val client: ApiClientManager,
    private val writer: RequestWriter? = null,
    private val baseUrls: ProjectBaseUrls,
    private val folder: () -> String? = { null },
) {
    fun register(routes: Route) {
        // Draft a request with the configured model; nothing is sent here.
        routes.post("$API/draft") {
            // The writer check comes before the body is read, so a 503 never costs a body upload.
            val w = writer ?: throw ApiClientException(
                503,
                "No model is set up to write requests.",
            )
            // folder() runs on every draft, so the drafts pick up its current value rather than
            // one captured at startup.
            call.json(w.write(call.body(ApiRequestDraftAsk::class.java, BODY_LIMIT), folder()))
        }

        // Send one request and return its response.
        routes.post("$API/send") {
            call.json(client.send(call.body(ApiClientSend::class.java, BODY_LIMIT)))
        }

        // Run requests, streaming each run event as an SSE event named by its type.
        routes.post("$API/run") {
            val run = call.body(ApiClientRun::class.java, BODY_LIMIT)
            // Each event's type becomes the SSE event name, so clients subscribe per type.
            call.sse(client.run(run)) { this.send(it.type, it) }
        }

        // Past test runs.
        routes.get("$API/runs") { call.json(client.runs()) }

        // One saved test run.
        routes.get("$API/runs/{id}") {
            // The route only matches with an id segment, so orEmpty only satisfies the nullable
            // type.
            call.json(client.runReport(call.parameters["id"].orEmpty()))
        }

        // One saved test run as a JUnit XML report.
        routes.get("$API/runs/{id}/junit") {
            val xml = client.junit(call.parameters["id"].orEmpty())
            call.bytes(200, "application/xml; charset=utf-8", xml.toByteArray())
        }

        // Suggestions for the base URL.
        routes.get("$API/base-urls") { call.json(baseUrls.suggestions()) }

        // Environments: list, and replace the whole set.
        routes.get("$API/environments") { call.json(client.environments()) }
        routes.post("$API/environments") {
            val set = call.body(ApiEnvironments::class.java).environments
            call.json(client.saveEnvironments(set))
        }

        // Clear the taken values for `?environment=<id>`, or for every environment when the
        // param is absent/blank.
        routes.post("$API/environments/clear") {
            // Only an empty value is treated as absent and clears every environment. A value made
            // of spaces is passed on as an id.
            val environment = call.request.queryParameters["environment"]?.takeIf { it.isNotEmpty() }
            call.json(client.clearTaken(environment))
        }

        // Saved collections: list, and save one.
        routes.get("$API/collections") { call.json(client.collections()) }
        routes.post("$API/collections") {
            call.json(client.saveCollection(call.body(ApiCollection::class.java, BODY_LIMIT)))
        }

        // History: list past sends, fetch one, and clear it.
        routes.get("$API/history") {
            // A missing or non-numeric limit falls back to 200. Any other integer, including zero
            // or a negative one, is passed on unchecked.
            call.json(client.history(call.request.queryParameters["limit"]?.toIntOrNull() ?: 200))
        }
        routes.get("$API/history/{id}") {
            call.json(client.historyResponse(call.parameters["id"].orEmpty()))
        }
        routes.post("$API/history/clear") {
            client.clearHistory()
            call.json(mapOf("cleared" to true))
        }

        // Postman interop: import a posted collection, export requests or an environment.
        routes.post("$API/postman/import") {
            call.json(client.importPostman(call.body(BODY_LIMIT).toString()))
        }
        routes.post("$API/postman/export") {
            val export = call.body(PostmanExport::class.java, BODY_LIMIT)
            call.bytes(
                200,
                "application/json; charset=utf-8",
                client.exportPostman(export.name, export.requests, export.variables, export.auth).toByteArray(),
            )
        }
        routes.post("$API/postman/export/environment") {
            call.bytes(
                200,
                "application/json; charset=utf-8",
                client.exportPostman(call.body(ApiEnvironment::class.java)).toByteArray(),
            )
        }
    }

    private companion object {
        const val API = "/api/requests"
        /**
         * 16 * 1024 * 1024 = 16,777,216 bytes per request body.
         */
        const val BODY_LIMIT = 16 * 1024 * 1024 // 16 MiB
    }
}
