/*
 * Exposes the agent manager over HTTP. Each route reads a JSON body or query parameter, hands it
 * to AgentManager and writes the result back as JSON. Two routes stream instead. Sending a message
 * starts a turn and streams its events with no resume point. The events route rejoins an existing
 * turn after a given event id. Both use the private stream helper, which relays the manager's
 * follow sequence as server-sent events.
 */
package com.altatix.cli.controller.agent

import com.altatix.agent.AgentManager
import com.altatix.ai.AiFailure
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentProviderRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSessionIdRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.http.body
import com.altatix.http.header
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class AgentController(
    private val agents: AgentManager,
) {
    /**
     * Mounts every agent route on the given Route using absolute /api/agent paths, so it should be
     * called once per routing tree.
     */
    fun register(routes: Route) {
        routes.get("/api/agent/providers") {
            // Only the exact value "1" asks for fresh providers, so "true", "yes" or an absent
            // parameter all give false.
            val fresh = call.request.queryParameters["fresh"] == "1"
            call.json(agents.providers(fresh))
        }
        routes.get("/api/agent/launch") { call.json(agents.launches()) }
        routes.post("/api/agent/launch") {
            val request = call.body(AgentLaunchRequest::class.java)
            call.json(agents.saveLaunch(request))
        }
        routes.get("/api/agent/health") { call.json(agents.health()) }
        routes.get("/api/agent/mcp") { call.json(agents.mcpServers()) }
        routes.post("/api/agent/restart") {
            val provider = call.body(AgentProviderRequest::class.java).provider
            call.json(agents.restart(provider))
        }
        routes.get("/api/agent/sessions") { call.json(agents.sessions()) }
        routes.get("/api/agent/session") {
            call.json(agents.session(call.query("id")))
        }
        routes.post("/api/agent/session/delete") {
            val sessionId = call.body(AgentSessionIdRequest::class.java).sessionId
            agents.delete(sessionId)
            // Delete, stop and steer reply with an empty JSON object rather than a manager result,
            // so clients only learn whether the call succeeded.
            call.json(emptyMap<String, String>())
        }
        routes.post("/api/agent/send") {
            // This passes a second argument of 60_000_000 to body, as steer does, while decide
            // passes 20_000 and the other routes pass none.
            val request = call.body(AgentSendRequest::class.java, 60_000_000)
            // send returns a pair, and only its second element, the new turn id, is used. The
            // response becomes that turn's event stream instead of JSON.
            val turnId = agents.send(request).second
            call.stream(turnId, after = null)
        }
        routes.get("/api/agent/events") {
            // A non-blank after query wins; otherwise the Last-Event-ID header, which EventSource
            // clients send on reconnect, is used. For example, an empty after with header "12"
            // gives 12, and a non-numeric value gives null.
            val after = call.query("after").ifBlank { call.header("Last-Event-ID") }?.toIntOrNull()
            // Only turns the manager can still follow are streamed.
            val turnId = call.query("turn")
            // This check runs before any stream is opened, so an unknown turn fails as an ordinary
            // AiFailure with code AGENT_TURN_NOT_FOUND.
            if (!agents.canFollow(turnId)) {
                throw AiFailure(
                    "AGENT_TURN_NOT_FOUND",
                    "That turn is no longer available to follow. Open the session to see it.",
                )
            }
            call.stream(turnId, after)
        }
        routes.post("/api/agent/stop") {
            val sessionId = call.body(AgentSessionIdRequest::class.java).sessionId
            agents.stop(sessionId)
            call.json(emptyMap<String, String>())
        }
        routes.post("/api/agent/decide") {
            val request = call.body(AgentDecisionRequest::class.java, 20_000)
            call.json(agents.decide(request))
        }
        routes.post("/api/agent/settings") {
            val request = call.body(AgentSettingsRequest::class.java)
            call.json(agents.settings(request))
        }
        routes.post("/api/agent/steer") {
            val request = call.body(AgentSteerRequest::class.java, 60_000_000)
            agents.steer(request)
            call.json(emptyMap<String, String>())
        }
        routes.post("/api/agent/handoff") {
            val sessionId = call.body(AgentSessionIdRequest::class.java).sessionId
            call.json(agents.handoff(sessionId))
        }
        routes.post("/api/agent/sync") {
            val sessionId = call.body(AgentSessionIdRequest::class.java).sessionId
            call.json(agents.sync(sessionId))
        }
        routes.post("/api/agent/revert") {
            val request = call.body(AgentRevertRequest::class.java)
            call.json(agents.revert(request))
        }
    }

    private suspend fun ApplicationCall.stream(
        turnId: String,
        after: Int?,
    ) {
        // Each followed item is split into an id and an event. The event's type becomes the SSE
        // event name, the event is the payload, and the id as text becomes the SSE id that a
        // reconnecting client sends back as Last-Event-ID.
        sse(agents.follow(turnId, after)) { (id, event) ->
            send(event.type, event, id.toString())
        }
    }
}
