package com.altatix.cli.controller.connect

import com.altatix.client.Json
import com.altatix.docker.DockerException
import com.altatix.docker.DockerManager
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.Socket
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.websocket.CloseReason
import java.nio.file.Path
import kotlinx.coroutines.flow.map

/** HTTP and WebSocket routes for Docker containers: inventory, live watch and log follow. */
class DockerController(
    private val docker: DockerManager,
    /** Project root the inventory and watch are scoped to. */
    private val root: () -> Path,
) {
    fun register(routes: Route) {
        routes.get("/api/docker/containers") {
            call.json(docker.inventory(root()))
        }
        routes.socket("/api/docker/watch", LIVE) {
            // Each inventory snapshot goes out as one frame; a slow UI drops older snapshots.
            forward(
                docker.watch(root()).map { inventory ->
                    Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "inventory", "inventory" to inventory)))
                },
            )
            awaitClose()
        }
        routes.socket("/api/docker/logs/stream", FOLLOW) {
            val q = call.request.queryParameters
            val id = q["id"].orEmpty()
            // The socket closes before any frame is sent, so the client receives no start or end.
            if (id.isBlank()) return@socket close(CloseReason.Codes.CANNOT_ACCEPT, "Say which container.")
            // A missing, unparsable or negative cursor becomes 0, which also selects tail replay
            // below.
            var cursor = (q["after"]?.toLongOrNull() ?: 0L).coerceAtLeast(0L)
            /** Follow tails: only an explicit cursor means we are catching up instead of starting fresh. */
            val tail = if (cursor > 0) 0 else (q["tail"]?.toIntOrNull() ?: TAIL).coerceIn(0, 10_000)
            var started = false
            try {
                docker.follow(id, tail).collect { lines ->
                    val events =
                        lines.map { line ->
                            val output = line.text + "\n"
                            val event =
                                mapOf(
                                    "cursor" to cursor,
                                    "at" to line.at,
                                    "stream" to if (line.stream == "stderr") "stderr" else "stdout",
                                    "text" to output,
                                    "droppedBytes" to 0,
                                )
                            // The cursor counts characters, not bytes, and includes the added
                            // newline. Each event carries the offset before its own text. For
                            // example, with cursor 0, the line "abc" yields an event at 0 and
                            // moves the cursor to 4.
                            cursor += output.length
                            event
                        }
                    // The start frame goes out exactly once, on the first batch even if it is
                    // empty. Its end already includes that batch.
                    if (!started) {
                        started = true
                        sendJson(mapOf("type" to "start", "end" to cursor))
                    }
                    // An empty batch sends no output frame.
                    if (events.isNotEmpty()) sendJson(mapOf("type" to "output", "page" to mapOf("events" to events, "next" to cursor, "missing" to false)))
                }
            } catch (error: DockerException) {
                // A failure before any batch still sends start first, so clients always see start,
                // then output, then end.
                if (!started) sendJson(mapOf("type" to "start", "end" to cursor))
                /** The failure is reported to the client as a stderr line in the stream. */
                val output = error.message + "\n"
                sendJson(
                    mapOf(
                        "type" to "output",
                        "page" to
                            mapOf(
                                "events" to
                                    listOf(
                                        mapOf(
                                            "cursor" to cursor,
                                            "at" to System.currentTimeMillis(),
                                            "stream" to "stderr",
                                            "text" to output,
                                            "droppedBytes" to 0,
                                        ),
                                    ),
                                "next" to cursor + output.length,
                                "missing" to false,
                            ),
                    ),
                )
            }
            // This is reached after normal completion or a DockerException. Any other exception
            // skips the end frame.
            sendJson(mapOf("type" to "end"))
        }
    }

    companion object {
        /** Default number of log lines replayed when no cursor is given. */
        private const val TAIL = 500

        /**
         * Only the newest inventory matters, so at most four snapshots are queued and older ones
         * are dropped.
         */
        val LIVE = OutboxPolicy(maxBytes = 16L * 1024 * 1024, capacity = 4, overflow = Overflow.DROP_OLDEST)

        /** A followed log streams at line rate; if the browser is this far behind, fail the follow rather than grow a queue. */
        val FOLLOW = OutboxPolicy(maxBytes = 32L * 1024 * 1024, capacity = 512, overflow = Overflow.CLOSE)
    }

    /** Serializes [value] with the shared mapper and sends it as one text frame. */
    private suspend fun Socket.sendJson(value: Any) =
        send(Message.Text(Json.mapper.writeValueAsBytes(value)))
}
