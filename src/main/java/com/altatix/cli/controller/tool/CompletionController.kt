/*
 * Exposes a CompletionManager over HTTP as six POST endpoints under /api/completion. Each handler
 * decodes the request body into its request type with call.body, passes it to one manager method,
 * and writes the result back with call.json.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.completion.CompletionManager
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class CompletionController(
    private val completion: CompletionManager
) {
    /**
     * Paths are relative to the given Route, so mounting this under a prefix shifts every
     * endpoint; nothing is served until this is called.
     */
    fun register(routes: Route) {
        routes.post("/api/completion") {
            val request = call.body(CompletionRequest::class.java)
            call.json(completion.complete(request))
        }
        routes.post("/api/completion/resolve") {
            val request = call.body(CompletionResolveRequest::class.java)
            call.json(completion.resolve(request))
        }
        routes.post("/api/completion/chosen") {
            val request = call.body(CompletionChosenRequest::class.java)
            // chosen yields nothing to return, so the handler replies with a fixed ok map, which
            // is sent only after chosen returns without throwing.
            completion.chosen(request)
            call.json(mapOf("ok" to true))
        }
        routes.post("/api/completion/signature") {
            val request = call.body(SignatureRequest::class.java)
            call.json(completion.signature(request))
        }
        routes.post("/api/completion/hover") {
            val request = call.body(HoverRequest::class.java)
            call.json(completion.hover(request))
        }
        routes.post("/api/completion/highlights") {
            val request = call.body(HighlightRequest::class.java)
            call.json(completion.highlights(request))
        }
    }
}
