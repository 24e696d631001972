package com.altatix.cli.controller.run

import com.altatix.automator.spec.ScreenFrame
import com.altatix.client.Json
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.testagent.TestAgentChats
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.Message
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import java.nio.file.Path

/**
 * HTTP and WebSocket routes for Test Agent chat sessions. Chat updates are sent over the [STREAM]
 * WebSocket as `{type:"chat",chat}` frames; page frames go over the [SCREEN] WebSocket.
 */
class TestAgentController(
    private val chats: TestAgentChats,
    private val picture: (chat: String, name: String) -> Path?,
    /** Returns the page-frame stream for a chat. Defaults to an empty flow. */
    private val screen: (chat: String) -> Flow<ScreenFrame> = { emptyFlow() },
) {
    fun register(routes: Route) {
        routes.post("/api/testpilot/projects/{project}/chats") {
            json(call, chats.start(param(call.parameters, "project"), body(call, TestChatStartRequest::class.java)))
        }
        routes.get("$CHATS_PATH/{id}") { json(call, chats.get(id(call.parameters))) }
        routes.post("$CHATS_PATH/{id}/messages") {
            json(call, chats.say(id(call.parameters), body(call, TestChatMessageRequest::class.java)))
        }
        routes.post("$CHATS_PATH/{id}/confirm") {
            json(call, chats.confirm(id(call.parameters), body(call, TestChatConfirmRequest::class.java)))
        }
        routes.post("$CHATS_PATH/{id}/rerun") { json(call, chats.rerun(id(call.parameters))) }
        routes.post("$CHATS_PATH/{id}/fix") { json(call, chats.fix(id(call.parameters))) }
        routes.post("$CHATS_PATH/{id}/watch") {
            json(call, chats.watching(id(call.parameters), body(call, TestChatWatchRequest::class.java)))
        }
        routes.post("$CHATS_PATH/{id}/stop") {
            // Stop and close reply with a fixed flag rather than the chat state.
            chats.stop(id(call.parameters))
            json(call, mapOf("stopped" to true))
        }
        routes.post("$CHATS_PATH/{id}/close") {
            chats.close(id(call.parameters))
            json(call, mapOf("closed" to true))
        }
        // Responds 404 when the picture resolver finds no file for the chat and name.
        routes.get("$CHATS_PATH/{id}/pictures/{name}") {
            val file = picture(id(call.parameters), param(call.parameters, "name"))
            if (file == null) call.respond(HttpStatusCode.NotFound)
            else call.respond(LocalPathContent(file, ContentType.Image.JPEG))
        }
        // The screen pipe: one frame = one JSON text metadata {type,url,width,height} + one binary JPEG chunk.
        routes.socket("$CHATS_PATH/{id}/screen", SCREEN) {
            val chat = id(call.parameters)
            chats.get(chat)  // looked up only to check the chat exists
            val frames = screen(chat)
            // This flow is cold, so the screen stream is collected only once forward collects it.
            forward(flow {
                frames.collect { frame ->
                    emit(Message.Text(Json.mapper.writeValueAsBytes(
                        mapOf("type" to "page", "url" to frame.url, "width" to frame.width, "height" to frame.height)
                    )))
                    // Metadata is emitted before its JPEG so each binary chunk follows the text
                    // that describes it; the SCREEN capacity of 6 holds three such pairs.
                    emit(Message.Binary(frame.jpeg))
                }
            })
            // Suspends until the socket closes so the handler does not return while messages are
            // still being forwarded.
            awaitClose()
        }
        // Closing the socket ends only this subscription.
        routes.socket("$CHATS_PATH/{id}/live", STREAM) {
            val chat = id(call.parameters)
            // Each update is serialized as it arrives, wrapped as {type:"chat",chat} to match the
            // frame shape the class documents.
            forward(chats.watch(chat).map { Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "chat", "chat" to it))) })
            awaitClose()
        }
    }

    // Every chat route reads its chat from the {id} path segment, so a blank id is rejected the
    // same way as a missing one.
    private fun id(parameters: Parameters) = param(parameters, "id")

    // A missing or blank value fails with status 400 and the message "<name> is required.", for
    // example "id is required.".
    private fun param(parameters: Parameters, name: String): String =
        parameters[name]?.takeIf { it.isNotBlank() } ?: throw TestPilotException(400, "$name is required.")

    // Both outbox policies cap one message at 8L * 1024 * 1024 = 8,388,608 bytes.
    companion object {
        private const val CHATS_PATH = "/api/testpilot/chats"

        // Chat updates: drop oldest so a stalled reader does not hold up the chat.
        val STREAM = OutboxPolicy(capacity = 2, maxBytes = 8L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)

        // Screen frames are binary-heavy: capacity 6, drop oldest so a stalled viewer does not hold up the chat.
        val SCREEN = OutboxPolicy(capacity = 6, maxBytes = 8L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
