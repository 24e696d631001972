/*
 * Registers GET and POST endpoints under /api/replay, plus /api/agent/connect, on the Route passed
 * to register; each endpoint makes one replay or agent call and writes its result. Query values
 * are parsed here with fallbacks: blank text becomes null, and missing or non-numeric numbers take
 * fixed defaults. The follow endpoint streams server-sent events that a client can resume from its
 * last seen sequence.
 */
package com.altatix.cli.controller.agent

import com.altatix.agent.AgentManager
import com.altatix.agentreplay.AgentReplay
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.request.AgentConnectRequest
import com.altatix.client.request.ReplayClearRequest
import com.altatix.client.request.ReplayDeleteMatchingRequest
import com.altatix.client.request.ReplayDeleteRequest
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.request.ReplayStarRequest
import com.altatix.client.request.ReplayStopRequest
import com.altatix.http.body
import com.altatix.http.header
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP surface for Agent Replay. Every handler parses the request, calls an
 * [AgentReplay] method, and writes JSON back (or an SSE stream for live
 * follow); the agent-tab handover passes [AgentReplay]'s output on to
 * [AgentManager.connect].
 */
class ReplayController(
    private val replay: AgentReplay,
    private val agents: AgentManager
) {
    fun register(routes: Route) {
        routes.get("/api/replay/recordings") {
            // A blank agent or q leaves that filter field null, and a missing or non-numeric
            // limit, such as "abc", becomes 50.
            call.json(
                replay.recordings(
                    filter = RecordingFilter(
                        agent = call.query("agent").ifBlank { null },
                        words = call.query("q").ifBlank { null }
                    ),
                    after = call.query("after").ifBlank { null },
                    limit = call.query("limit").toIntOrNull() ?: 50
                )
            )
        }
        routes.get("/api/replay/recording") {
            call.json(replay.recording(call.query("id")))
        }
        routes.get("/api/replay/terminal-history") {
            call.json(replay.terminalHistory())
        }
        routes.get("/api/replay/steps") {
            // When absent or not a number, after becomes 0 and limit becomes 500, so a request
            // carrying only id asks from sequence 0.
            call.json(
                replay.steps(
                    recordingId = call.query("id"),
                    after = call.query("after").toLongOrNull() ?: 0L,
                    limit = call.query("limit").toIntOrNull() ?: 500
                )
            )
        }
        routes.get("/api/replay/follow") {
            // A non-blank after query wins; otherwise the Last-Event-ID header that an EventSource
            // sends on reconnect is used, and if neither parses as a Long the stream starts from
            // 0.
            val after = call.query("after").ifBlank { null } ?: call.header("Last-Event-ID")
            // Every event is tagged with seq as its id; a step whose own seq is -1 becomes an end
            // event whose reason is its text, or "ended" when that is null, and any other step is
            // sent as a step event.
            call.sse(replay.followSteps(call.query("id"), after?.toLongOrNull() ?: 0L)) { (seq, step) ->
                if (step.seq == -1L) send("end", mapOf("reason" to (step.item.text ?: "ended")), seq.toString())
                else send("step", step, seq.toString())
            }
        }
        routes.get("/api/replay/file") {
            // A missing or non-numeric seq passes Long.MAX_VALUE, the largest possible value, as
            // before.
            call.json(
                replay.file(
                    id = call.query("id"),
                    path = call.query("path"),
                    before = call.query("seq").toLongOrNull() ?: Long.MAX_VALUE
                )
            )
        }
        routes.post("/api/replay/star") {
            val request = call.body<ReplayStarRequest>()
            call.json(replay.star(request.id, request.starred))
        }
        routes.post("/api/replay/stop") {
            val request = call.body<ReplayStopRequest>()
            call.json(replay.stop(request.id, request.stopped))
        }
        routes.post("/api/replay/delete") {
            replay.delete(call.body<ReplayDeleteRequest>().ids)
            // Replies with an empty JSON object rather than any result of delete.
            call.json(emptyMap<String, Any>())
        }
        routes.post("/api/replay/delete-matching") {
            val request = call.body<ReplayDeleteMatchingRequest>()
            // These body fields may be absent, so null and blank both end up as a null filter
            // field; the count from deleteMatching is returned under "deleted".
            call.json(
                mapOf(
                    "deleted" to replay.deleteMatching(
                        RecordingFilter(
                            agent = request.agent?.ifBlank { null },
                            words = request.words?.ifBlank { null }
                        )
                    )
                )
            )
        }
        routes.post("/api/replay/clear") {
            call.json(replay.clear(call.body<ReplayClearRequest>().all))
        }
        routes.get("/api/replay/setup") {
            call.json(replay.setup())
        }
        routes.post("/api/replay/settings") {
            call.json(replay.settings(call.body<ReplaySettingsRequest>()))
        }
        routes.post("/api/agent/connect") {
            // The handover's agent tab, session id, recording title, model and steps go to connect
            // in that order, and connect's result is the response.
            val handover = replay.handover(call.body<AgentConnectRequest>().recordingId)
            call.json(
                agents.connect(
                    handover.agentTab,
                    handover.sessionId,
                    handover.recording.title,
                    handover.model,
                    handover.steps
                )
            )
        }
    }
}
