package com.altatix.cli.controller.insight

import com.altatix.client.Json
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.timeline.TimelineManager
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.coroutines.flow.map

/**
 * HTTP and WebSocket routes for the timeline: the whole timeline, a week,
 * a commit's file tree, a week's summary, and the live summary stream.
 */
class TimelineController(private val timeline: TimelineManager) {
    companion object {
        /** Outbox for the live stream: small, dropping the oldest messages when full. */
        val LIVE = OutboxPolicy(capacity = 8, maxBytes = 1_048_576, overflow = Overflow.DROP_OLDEST)
    }

    fun register(routes: Route) {
        routes.get("/api/timeline") { call.json(timeline.timeline()) }
        routes.get("/api/timeline/week") { call.json(timeline.week(call.query("start"))) }
        routes.get("/api/timeline/tree") {
            // A value that isn't an integer is rejected with a 400 before the tree is looked up.
            val index = call.query("index").toIntOrNull()
                ?: throw WorkspaceException(400, "Give the commit's index.")
            call.json(timeline.tree(index))
        }
        routes.get("/api/timeline/summary") {
            // Only the exact value "true" turns writing on; any other value means false.
            call.json(timeline.summary(call.query("start"), write = call.query("write") == "true"))
        }
        /** Pushes each live update to the socket as a "writing" message until the socket closes. */
        routes.socket("/api/timeline/live", LIVE) {
            // Each update is sent as a JSON text message shaped like {"type":"writing","writing":
            // update}.
            forward(timeline.live.map { Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "writing", "writing" to it))) })
            awaitClose()
        }
    }
}
