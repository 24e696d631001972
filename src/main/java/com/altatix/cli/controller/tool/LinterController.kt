/*
 * Serves linter rule management and directory scans as JSON HTTP routes, and pushes scan updates
 * to websocket clients. Each HTTP handler reads the request body if there is one, hands it to
 * LinterManager, and returns the result as JSON; none of the routes exist until register is called
 * on a Route.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.Json
import com.altatix.client.linter.LintRuleDeleteRequest
import com.altatix.client.linter.LintRuleSaveRequest
import com.altatix.client.linter.LintScanRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.linter.LinterManager
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map

class LinterController(private val linter: LinterManager) {

    @Suppress("LongMethod")
    fun register(routes: Route) {
        routes.get("/api/linter/rules") {
            call.json(linter.rules())
        }
        routes.post("/api/linter/rules/save") {
            val request = call.body(LintRuleSaveRequest::class.java)
            call.json(linter.save(request.yaml))
        }
        routes.post("/api/linter/rules/delete") {
            val request = call.body(LintRuleDeleteRequest::class.java)
            call.json(linter.delete(request.id))
        }
        // GET and POST share this path: GET reports the current scan, while POST starts a scan
        // over the requested dirs.
        routes.get("/api/linter/scan") {
            call.json(linter.current())
        }
        routes.post("/api/linter/scan") {
            val request = call.body(LintScanRequest::class.java)
            call.json(linter.start(request.dirs))
        }
        routes.post("/api/linter/scan/stop") {
            call.json(linter.stop())
        }
        routes.socket("/api/linter/watch", WATCH) {
            // Each scan emitted by linter.scans is wrapped as {"type":"scan","scan":...},
            // serialized to bytes, and sent as a text frame.
            forward(linter.scans.map { Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "scan", "scan" to it))) })
            // Keeps the handler open until the client closes the socket.
            awaitClose()
        }
    }

    private companion object {
        /**
         * The outbox holds at most 16 messages and 16 MiB; when it is full, the oldest queued
         * update is dropped first.
         */
        val WATCH = OutboxPolicy(capacity = 16, maxBytes = 16L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
