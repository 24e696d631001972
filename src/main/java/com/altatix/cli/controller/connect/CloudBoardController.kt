/*
 * Maps HTTP routes under the boards path onto BoardManager calls and writes each result back as
 * JSON. Each route takes a "root" query value, and routes that change or read boards parse a typed
 * body under a size cap passed to body. Board routes take the id from the path through the id
 * helper, which rejects a missing or blank id with a 404 CloudException. The live route turns a
 * BoardManager flow into JSON text frames sent over a websocket.
 */
package com.altatix.cli.controller.connect

import com.altatix.client.Json
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.cloud.CloudException
import com.altatix.cloud.board.BoardManager
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class CloudBoardController(private val boards: BoardManager) {

    private companion object {
        const val BOARDS = "/api/cloud/boards"
        /**
         * Size cap passed to body for create and in-body read requests; other routes pass smaller
         * caps of 4000 or 32000.
         */
        const val LIMIT = 256000

        /**
         * Outbox settings for the live socket; the size is computed as a Long, 32 × 1024 × 1024 =
         * 33,554,432, and overflow drops the oldest entries.
         */
        val LIVE = OutboxPolicy(2, 32L * 1024 * 1024, Overflow.DROP_OLDEST)
    }

    fun register(routes: Route) {
        routes.get(BOARDS) {
            json(call, boards.boards(call.query("root")))
        }
        routes.post(BOARDS) {
            val request = body(call, CloudBoardCreateRequest::class.java, LIMIT)
            // The query root wins when not blank; otherwise the body's root is used, or "" when
            // that is null.
            json(call, boards.create(call.query("root").ifBlank { request.root.orEmpty() }, request))
        }
        routes.get("$BOARDS/templates") {
            val query = call.request.queryParameters
            // Repeated and comma-separated values merge, so resources=a,b&resources=c gives [a, b,
            // c]; "a,,b" keeps an empty entry.
            val resources = query.getAll("resources").orEmpty().flatMap { it.split(',') }
            json(
                call,
                boards.templates(
                    query["connection"].orEmpty(),
                    query["service"].orEmpty(),
                    resources,
                    query["region"]?.takeIf { it.isNotBlank() },
                ),
            )
        }
        // Reads a board sent in the body, without saving it.
        routes.post("$BOARDS/read") {
            val root = call.query("root")
            json(call, boards.read(root, body(call, CloudBoardReadRequest::class.java, LIMIT)))
        }
        routes.get("$BOARDS/{id}") {
            json(call, boards.board(call.query("root"), call.id()))
        }
        routes.patch("$BOARDS/{id}") {
            val root = call.query("root")
            // Only a board update has the 4000 cap, while panel changes allow 32000.
            json(call, boards.update(root, call.id(), body(call, CloudBoardUpdateRequest::class.java, 4000)))
        }
        routes.delete("$BOARDS/{id}") {
            json(call, boards.delete(call.query("root"), call.id()))
        }
        routes.post("$BOARDS/{id}/panels") {
            val root = call.query("root")
            json(call, boards.addPanel(root, call.id(), body(call, CloudPanelRequest::class.java, 32000)))
        }
        routes.patch("$BOARDS/{id}/panels/{panel}") {
            val root = call.query("root")
            val id = call.id()
            // A missing panel is passed on as "", not rejected here as a missing id is.
            val panel = call.parameters["panel"].orEmpty()
            json(call, boards.updatePanel(root, id, panel, body(call, CloudPanelUpdateRequest::class.java, 32000)))
        }
        routes.delete("$BOARDS/{id}/panels/{panel}") {
            json(call, boards.removePanel(call.query("root"), call.id(), call.parameters["panel"].orEmpty()))
        }
        routes.post("$BOARDS/{id}/layout") {
            val root = call.query("root")
            json(
                call,
                boards.layout(root, call.id(), body(call, CloudBoardLayoutRequest::class.java, 32000)),
            )
        }
        routes.post("$BOARDS/{id}/read") {
            val root = call.query("root")
            // Only the window field of the parsed body reaches BoardManager.
            json(call, boards.read(root, call.id(), body(call, CloudBoardReadRequest::class.java, 4000).window))
        }
        // One board, watched until the socket closes: each read goes out as a "read"
        // frame, and a CloudException ends the stream with a "gone" frame.
        routes.socket("$BOARDS/{id}/live", LIVE) {
            // The id is read directly rather than through id(), so a blank id reaches live as ""
            // instead of failing with 404.
            val reads = boards.live(call.query("root"), call.parameters["id"].orEmpty())
                .map { message("read", "read" to it) }
                .catch { error ->
                    if (error is CloudException) {
                        emit(message("gone", "error" to error.message))
                    } else {
                        throw error
                    }
                }
            forward(reads)
            // Holds the handler open until the socket closes.
            awaitClose()
        }
    }

    /**
     * Turns a missing or blank id into a 404 CloudException, so every route using it fails before
     * reaching BoardManager.
     */
    private fun ApplicationCall.id(): String =
        parameters["id"]?.takeIf { it.isNotBlank() }
            ?: throw CloudException(404, "Say which board.")

    /**
     * "type" is put first and later pairs override it, so message("gone", "error" to "x")
     * serializes as {"type":"gone","error":"x"}.
     */
    private fun message(type: String, vararg fields: Pair<String, Any?>): Message.Text =
        Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields))
}
