/*
 * Pushes live server state to clients over one websocket endpoint. Each injected stream becomes a
 * flow of typed JSON messages, and every connection forwards all of them, along with workspace
 * statuses and the workspace change feed. A connection first receives a "changes" message giving
 * its starting sequence, then follows changes from that point, and stays open until the client
 * closes it. Every message is a JSON object whose "type" key names the stream and whose other keys
 * carry the payload.
 */
package com.altatix.cli.controller.app

import com.altatix.client.Json
import com.altatix.client.response.AgentResponse
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.NotificationResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.VideoDemoResponse
import com.altatix.notification.DefaultNotificationManager
import com.altatix.notification.NotificationManager
import com.altatix.websocket.Message
import com.altatix.websocket.Socket
import com.altatix.websocket.awaitClose
import com.altatix.websocket.encodedOnce
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.watch.ChangeFeed
import io.ktor.server.routing.Route
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * Each stream parameter defaults to emptyFlow, so a stream that is not supplied produces no
 * messages on any socket. The workspace and change feed are kept as properties because each
 * connection reads them.
 */
class EventsController(
    private val workspace: WorkspaceManager,
    private val changes: ChangeFeed,
    notifications: NotificationManager = DefaultNotificationManager(),
    recordings: Flow<RecordingsResponse> = emptyFlow(),
    runs: Flow<List<RunResponse>> = emptyFlow(),
    demos: Flow<List<DemoJobResponse>> = emptyFlow(),
    chromeFlows: Flow<List<ChromeFlowResponse>> = emptyFlow(),
    videoDemos: Flow<List<VideoDemoResponse>> = emptyFlow(),
    builds: Flow<List<CompilerStatusResponse>> = emptyFlow(),
    agents: Flow<List<AgentResponse>> = emptyFlow(),
    explain: Flow<ExplainStatusResponse> = emptyFlow(),
    boards: Flow<Long> = emptyFlow(),
    replays: Flow<List<ReplayRecordingResponse>> = emptyFlow(),
    agentCatalog: Flow<Long> = emptyFlow(),
    gym: Flow<Long> = emptyFlow(),
    gymJudge: Flow<Any> = emptyFlow(),
) {
    // Each stream is encoded once into a shared message flow that every socket forwards.
    private val notified: Flow<Message> =
        notifications.notifications.encodedOnce { message("notification", "notification" to it) }
    private val ran: Flow<Message> = runs.encodedOnce { message("runs", "runs" to it) }
    private val demoed: Flow<Message> = demos.encodedOnce { message("demos", "demos" to it) }
    /**
     * The payload key does not always match the type: chromeFlows sends its list under "flows",
     * and videoDemos sends its list under "demos".
     */
    private val chromed: Flow<Message> =
        chromeFlows.encodedOnce { message("chromeFlows", "flows" to it) }
    private val videoed: Flow<Message> =
        videoDemos.encodedOnce { message("videoDemos", "demos" to it) }
    private val built: Flow<Message> = builds.encodedOnce { message("builds", "builds" to it) }
    private val agented: Flow<Message> = agents.encodedOnce { message("agents", "agents" to it) }
    /**
     * The boards, agentCatalog and gym streams carry only a Long revision under "revision", not
     * the changed data itself.
     */
    private val boardsChanged: Flow<Message> =
        boards.encodedOnce { message("boards", "revision" to it) }
    private val replayed: Flow<Message> =
        replays.encodedOnce { message("replays", "recordings" to it) }
    private val catalogued: Flow<Message> =
        agentCatalog.encodedOnce { message("agentCatalog", "revision" to it) }
    private val gymChanged: Flow<Message> = gym.encodedOnce { message("gym", "revision" to it) }
    /**
     * The judge stream is typed Any, so the shape of "progress" is whatever the mapper produces
     * for each emitted value.
     */
    private val gymJudged: Flow<Message> = gymJudge.encodedOnce { message("gymJudge", "progress" to it) }
    private val explained: Flow<Message> =
        explain.encodedOnce { message("explain", "status" to it) }
    private val recorded: Flow<Message> =
        recordings.encodedOnce {
            // Unlike the other streams, one recordings response is flattened into three top-level
            // fields instead of being nested.
            message("recordings", "recordings" to it.recordings, "targets" to it.targets, "revision" to it.revision)
        }

    /**
     * The socket block runs once per connection, so every value computed inside it is per client.
     */
    fun register(routes: Route) {
        routes.socket("/api/events") {
            // Resume cursor is optional; without it only changes from now on are sent.
            // A cursor past the current position is clamped here and signalled via `reset`.
            val asked = call.request.queryParameters["after"]?.toLongOrNull() ?: -1L
            forward(notified)
            forward(recorded)
            forward(ran)
            forward(demoed)
            forward(chromed)
            forward(videoed)
            forward(built)
            forward(agented)
            forward(explained)
            forward(boardsChanged)
            forward(replayed)
            forward(catalogued)
            forward(gymChanged)
            forward(gymJudged)
            // Statuses are mapped here for each connection rather than being encoded once and
            // shared like the fields above.
            forward(workspace.statuses().map { message("status", "status" to it) })
            val position = changes.position
            // With position 10: asked 4 gives after 4, asked -1 gives 10, and asked 15 gives 10.
            val after = if (asked in 0..position) asked else position
            // This is sent before following, so the client learns its starting seq even if no
            // change arrives. reset is true only when asked exceeds position, so -1 yields false.
            send(message("changes", "seq" to after, "changes" to emptyList<String>(), "reset" to (asked > position)))
            forward(
                changes.follow(after).map {
                    message("changes", "seq" to it.seq, "changes" to it.changes, "reset" to it.reset)
                },
            )
            // Keep the connection open until the client closes it.
            awaitClose()
        }
    }

    // Serialized with the shared Json mapper.
    internal fun message(type: String, vararg fields: Pair<String, Any?>): Message =
        Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields))
}
