/*
 * Exposes the investigator manager over HTTP: each route reads a typed JSON body or query
 * parameters, passes them to one manager method and writes the result back as JSON. A WebSocket
 * route streams the manager's live progress flow to clients, wrapping each value in a typed JSON
 * text message. No route exists until register is called.
 */
package com.altatix.cli.controller.review

import com.altatix.client.Json
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.InvestigationIdRequest
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.investigator.InvestigatorManager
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

/** HTTP and WebSocket routes for the investigator service. */
class InvestigatorController(private val investigator: InvestigatorManager) {
  /**
   * Paths are appended to the given Route's own path, so mounting under a prefixed route shifts
   * every endpoint.
   */
  fun register(routes: Route) {
    routes.post("/api/investigator/scene") {
      json(call, investigator.scene(body(call, SceneRequest::class.java)))
    }

    routes.post("/api/investigator/start") {
      json(call, investigator.start(body(call, InvestigationRequest::class.java, 42_000_000)))
    }

    routes.post("/api/investigator/stop") {
      val request = body(call, InvestigationIdRequest::class.java)
      // Stop needs only the root, while delete below also uses the id from the same request type.
      json(call, investigator.stop(request.root))
    }

    routes.get("/api/investigator/list") {
      // The page falls back to 0 when it is absent or not an integer, so "page=abc" lists page 0.
      json(call, investigator.list(query(call, "root"), query(call, "page").toIntOrNull() ?: 0))
    }

    routes.get("/api/investigator/detail") {
      json(call, investigator.get(query(call, "root"), query(call, "id")))
    }

    routes.post("/api/investigator/delete") {
      val request = body(call, InvestigationIdRequest::class.java)
      json(call, investigator.delete(request.root, request.id))
    }

    routes.post("/api/investigator/engage") {
      json(call, investigator.engage(body(call, EngageRequest::class.java)))
    }

    routes.post("/api/investigator/verdict") {
      json(call, investigator.verdict(body(call, VerdictRequest::class.java)))
    }

    routes.post("/api/investigator/check") {
      json(call, investigator.check(body(call, CheckRequest::class.java)))
    }

    routes.post("/api/investigator/note") {
      json(call, investigator.note(body(call, CaseNoteRequest::class.java)))
    }

    socket(routes, "/api/investigator/live", LIVE) {
      // Each progress value becomes {"type":"progress","progress":value} as a text frame, queued
      // under the LIVE outbox policy.
      forward(this, investigator.live.map { Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "progress", "progress" to it))) })
      // Suspends until the connection closes, keeping the forwarding alive for the session.
      awaitClose(this)
    }
  }

  companion object {
    /**
     * Up to 8 messages or 2 MiB wait for a client; the oldest are dropped when it falls behind.
     */
    val LIVE = OutboxPolicy(8, 2L * 1024 * 1024, Overflow.DROP_OLDEST)
  }
}
