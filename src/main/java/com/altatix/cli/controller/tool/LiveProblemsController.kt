/*
 * Exposes LiveProblems to clients: four POST routes decode a JSON body into a request type and
 * hand it to the matching LiveProblems method, and one WebSocket route streams each value of
 * live.watch() to the client. Check, fixes and fix reply with the method's result as JSON; forget
 * replies with a fixed acknowledgement. The controller holds no state beyond the injected
 * LiveProblems, and no endpoint exists until register is called on a Route.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.Json
import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.request.LiveForgetRequest
import com.altatix.client.response.LiveProblemsResponse
import com.altatix.compiler.live.LiveProblems
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map
import tools.jackson.databind.node.ObjectNode

/**
 * Live Problems inspector controller.
 *
 * - `/api/problems/live/watch` — WebSocket feeding [LiveProblemsResponse] per publish
 * - `/api/problems/live/check` — run a live check
 * - `/api/problems/live/fixes` — list the fixes for a request
 * - `/api/problems/live/fix` — apply one fix
 * - `/api/problems/live/forget` — forget one file
 */
class LiveProblemsController(
    private val live: LiveProblems,
) {
    fun register(routes: Route) {
        routes.post("/api/problems/live/check") {
            call.json(live.check(call.body(LiveCheckRequest::class.java)))
        }
        routes.socket("/api/problems/live/watch", WATCH) {
            // Each emitted value becomes a Jackson ObjectNode and gets "type" set to "problems",
            // replacing any existing "type" key. It is then serialized to bytes and sent as a text
            // message, so the client can tell these frames apart by that field.
            forward(
                live.watch().map { problems ->
                    Message.Text(Json.mapper.writeValueAsBytes(Json.mapper.valueToTree<ObjectNode>(problems).put("type", "problems")))
                },
            )
            // Suspends the socket handler until the connection closes.
            awaitClose()
        }
        routes.post("/api/problems/live/fixes") {
            call.json(live.fixes(call.body(LiveFixesRequest::class.java)))
        }
        routes.post("/api/problems/live/fix") {
            call.json(live.fix(call.body(LiveFixRequest::class.java)))
        }
        routes.post("/api/problems/live/forget") {
            live.forget(call.body(LiveForgetRequest::class.java).file)
            // The reply does not depend on forget's result; it is sent only after forget returns
            // without throwing.
            call.json(mapOf("ok" to true))
        }
    }

    private companion object {
        /** The watch socket's outbox: 64 messages, 16 MiB, dropping the oldest on overflow. */
        val WATCH = OutboxPolicy(64, 16L * 1024 * 1024, Overflow.DROP_OLDEST)
    }
}
