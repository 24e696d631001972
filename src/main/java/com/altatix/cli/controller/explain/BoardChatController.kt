package com.altatix.cli.controller.explain

import com.altatix.client.Json
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.chat.BoardChatJobs
import com.altatix.supercanvas.chat.BoardChats
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map

/**
 * HTTP routes plus a live socket for board chats, rooted at `/api/supercanvas/chats`.
 */
class BoardChatController(
    private val chats: BoardChats,
    private val jobs: BoardChatJobs,
) {
    /**
     * Returns the chat id from the path, or throws a 404 [WorkspaceException] when it is missing or blank.
     */
    private fun id(value: String?): String =
        value?.takeIf { it.isNotBlank() } ?: throw WorkspaceException(404, "That board chat is not in this folder.")

    /**
     * Registers the routes on the given parent route.
     *
     * @param routes parent route to register under.
     */
    fun register(routes: Route) {
        routes.get(CHATS) { call.json(chats.list()) }
        routes.post(CHATS) {
            val body = call.body(ChatCreate::class.java)
            call.json(chats.create(body))
        }
        routes.get("$CHATS/{id}") { call.json(chats.open(id(call.parameters["id"]))) }
        // The save takes a larger body limit than the default.
        routes.put("$CHATS/{id}") {
            // A blank or missing id fails with 404 here, before the body is read.
            val chatId = id(call.parameters["id"])
            val body = call.body(ChatSave::class.java, 8_000_000)
            call.json(chats.save(chatId, body))
        }
        routes.delete("$CHATS/{id}") {
            jobs.delete(id(call.parameters["id"]))
            // The reply is always `deleted: true` once jobs.delete returns; failures surface only
            // as exceptions.
            call.json(mapOf("deleted" to true))
        }
        routes.post("$CHATS/{id}/run") {
            val chatId = id(call.parameters["id"])
            val body = call.body(ChatRun::class.java)
            call.json(jobs.run(chatId, body))
        }
        routes.post("$CHATS/{id}/stop") { call.json(jobs.stop(id(call.parameters["id"]))) }
        // Picture uploads take the largest body limit.
        routes.post("$CHATS/{id}/pictures") {
            val chatId = id(call.parameters["id"])
            val body = call.body(CanvasAssetUpload::class.java, 21_000_000)
            call.json(chats.addPicture(chatId, body))
        }
        // Boards take the same body limit as the save.
        routes.post("$CHATS/{id}/boards") {
            val chatId = id(call.parameters["id"])
            val body = call.body(ChatBoard::class.java, 8_000_000)
            call.json(chats.makeBoard(chatId, body))
        }
        routes.socket("$CHATS/{id}/live", LIVE) {
            // Unlike the HTTP routes, this does not reject a missing id through id(); the value
            // goes straight to chats.open, so any WorkspaceException it raises ends in the `gone`
            // reply below.
            val id = call.parameters["id"].orEmpty()
            // A chat that cannot be opened answers `gone` and closes the socket.
            try {
                chats.open(id)
            } catch (_: WorkspaceException) {
                // The `gone` message is sent before the close, so the client receives it before
                // the socket closes.
                send(Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "gone"))))
                close(CloseReason.Codes.NORMAL, "That chat is not in this folder.")
                return@socket
            }
            // Each value from watch becomes one `chat` message. Under LIVE, at most four wait in
            // the outbox, so a slow client loses the oldest pending updates rather than blocking
            // this flow.
            forward(
                chats
                    .watch(id)
                    .map { chat -> Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "chat", "chat" to chat))) },
            )
            // Keeps the handler suspended until the socket closes. Returning earlier would end the
            // socket while forwarding is still running.
            awaitClose()
        }
    }

    private companion object {
        const val CHATS = "/api/supercanvas/chats"

        /**
         * Outbox of the live socket: four messages, 16 MiB, dropping the oldest when full.
         */
        val LIVE = OutboxPolicy(4, 16_777_216L, Overflow.DROP_OLDEST)
    }
}
