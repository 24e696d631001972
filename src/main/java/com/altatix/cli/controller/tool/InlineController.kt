/*
 * Mounts inline completion on a Ktor route tree: status is read with GET, and every state change
 * or query is a POST whose handler awaits one manager call and sends back its result as JSON.
 * Suggest and outcome first decode a typed request body.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.completion.inline.InlineManager
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Inline completion endpoints: lifecycle (install/start/sign-in/sign-out),
 * suggestions and outcome reporting, all delegated to [InlineManager].
 */
class InlineController(private val inline: InlineManager) {

    /**
     * Nothing is served until this runs on a Route; with(routes) makes get and post bind the
     * handlers to it.
     */
    fun register(routes: Route): Unit = with(routes) {
        get("/api/inline/status") { call.json(inline.status()) }
        post("/api/inline/install") { call.json(inline.install()) }
        post("/api/inline/start") { call.json(inline.start()) }
        post("/api/inline/sign-in") { call.json(inline.signIn()) }
        post("/api/inline/sign-in/finish") { call.json(inline.finishSignIn()) }
        post("/api/inline/sign-out") { call.json(inline.signOut()) }

        post("/api/inline/suggest") {
            call.json(inline.suggest(call.body<InlineSuggestRequest>()))
        }
        post("/api/inline/outcome") {
            // Any result of outcome is ignored, so the client receives only a fixed {"ok": true}
            // once the call returns.
            inline.outcome(call.body<InlineOutcomeRequest>())
            call.json(mapOf("ok" to true))
        }
    }
}
