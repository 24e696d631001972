/*
 * Exposes LiveWire over HTTP and a websocket: register attaches each route, which reads the
 * request, delegates to livewire or deployables and answers with JSON. The clear and
 * deployable-edit routes reply with a fresh board, so the client sees the result at once. The live
 * socket first sends the board, then streams event pages after a cursor.
 */
package com.altatix.cli.controller.run

import com.altatix.cli.runner.RunnerDeployables
import com.altatix.client.Json
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.livewire.LiveWire
import com.altatix.livewire.LiveWireException
import com.altatix.livewire.model.TapRequest
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map

class LiveWireController(
    private val livewire: LiveWire,
    private val deployables: RunnerDeployables,
) {
    fun register(routes: Route) {
        routes.get("/api/livewire/board") { call.json(livewire.board()) }
        routes.post("/api/livewire/taps") { call.json(livewire.open(call.body(TapRequest::class.java, 4000))) }
        // A missing id reaches close as an empty string.
        routes.post("/api/livewire/taps/{id}/close") { call.json(livewire.close(call.parameters["id"].orEmpty())) }
        routes.get("/api/livewire/calls/{record}") { call.json(livewire.call(record(call.parameters))) }
        routes.post("/api/livewire/calls/{record}/replay") { call.json(livewire.replay(record(call.parameters))) }
        routes.post("/api/livewire/clear") { livewire.clear(); call.json(livewire.board()) }
        routes.post("/api/livewire/match") {
            val asked = call.body(MatchRequest::class.java, 2000)
            // A blank deployable becomes null, so match gets no deployable.
            call.json(livewire.match(asked.guess, asked.deployable?.takeIf { it.isNotBlank() }))
        }
        // Rename a deployable and set its role; a blank role or "auto" passes no role.
        routes.post("/api/livewire/deployables/{id}") {
            val asked = call.body(RunnerEditRequest::class.java, 2000)
            deployables.edit(
                call.parameters["id"].orEmpty(),
                asked.name,
                asked.role?.takeIf { it.isNotBlank() && it != "auto" },
            )
            call.json(livewire.board())
        }
        socket(routes, "/api/livewire/live", LIVE) {
            // A missing or non-numeric cursor, such as "?after=abc", starts from 0.
            val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
            send(message("board", "board" to livewire.board()))
            // join keeps the handler suspended until forwarding the followed pages ends.
            forward(livewire.follow(after).map { message("events", "page" to it) }).join()
        }
    }

    /**
     * Parses "/calls/12" to 12; a non-numeric record fails with a 400 LiveWireException.
     */
    private fun record(parameters: Parameters): Long =
        parameters["record"]?.toLongOrNull()
            ?: throw LiveWireException(400, "Name a call by its record number.")

    /**
     * Puts "type" first; a later field with the same key would replace it, since map plus keeps
     * the right-hand value. For example, ("board", "board" to b) gives {"type":"board","board":b}.
     */
    private fun message(
        type: String,
        vararg fields: Pair<String, Any?>,
    ): Message = Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields))

    private companion object {
        /** Outbox limits for live subscribers; a full outbox closes the socket. */
        val LIVE = OutboxPolicy(capacity = 64, maxBytes = 4L * 1024 * 1024, overflow = Overflow.CLOSE)
    }
}
