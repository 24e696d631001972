/*
 * Exposes the AI assistant over HTTP by mapping each route onto an AiManager call and writing the
 * result back as JSON. register must be called on a Route before any endpoint exists, and the
 * feature-guide routes are added only when a FeatureGuide was supplied. A chat question starts a
 * turn whose id is handed to the private stream helper. That helper relays the turn's events with
 * their ids, so a client that loses the connection can resume through /api/chat/events. A missing
 * conversation or turn is reported by throwing AiFailure with a code and a readable message.
 */
package com.altatix.cli.controller.agent

import com.altatix.ai.AiFailure
import com.altatix.assistant.AiManager
import com.altatix.client.request.AiKeyRequest
import com.altatix.client.request.AiPreferencesRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ConversationIdRequest
import com.altatix.client.request.MemoryIdRequest
import com.altatix.client.request.MemoryRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.request.TurnStopRequest
import com.altatix.guide.FeatureGuide
import com.altatix.guide.GuideRequest
import com.altatix.http.body
import com.altatix.http.header
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class AiController(
    private val ai: AiManager,
    private val guide: FeatureGuide? = null,
) {
    fun register(routes: Route) {
        routes.get("/api/ai") { call.json(ai.status()) }
        routes.post("/api/ai/key") {
            val request = call.body(AiKeyRequest::class.java, 4000)
            call.json(ai.saveKey(request.apiKey, request.model, request.provider))
        }
        routes.post("/api/ai/key/delete") { call.json(ai.removeKey()) }
        routes.post("/api/ai/settings") {
            val request = call.body(AiPreferencesRequest::class.java, 4000)
            call.json(ai.savePreferences(request.model, request.thinking, request.provider, request.endpoint))
        }
        routes.get("/api/ai/models") { call.json(ai.models(query(call, "provider"))) }
        // Models at a local endpoint; a blank endpoint is passed on as null.
        routes.get("/api/ai/local-models") {
            call.json(ai.localModels(query(call, "endpoint").takeIf { it.isNotBlank() }))
        }
        // These two paths are registered only when a guide was passed in; with the null default
        // they do not exist at all.
        guide?.let { featureGuide ->
            routes.post("/api/feature-guide") { call.json(featureGuide.answer(call.body(GuideRequest::class.java, 8000))) }
            routes.get("/api/feature-guide/features") { call.json(featureGuide.features) }
        }

        routes.get("/api/conversations") { call.json(ai.conversations()) }
        routes.get("/api/conversation") {
            // A lookup that returns null becomes an AiFailure, so the client gets an error code
            // rather than a null JSON body.
            val conversation = ai.conversation(query(call, "id"))
                ?: throw AiFailure("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
            call.json(conversation)
        }
        routes.post("/api/conversation/delete") {
            ai.deleteConversation(call.body(ConversationIdRequest::class.java).id)
            // Deletion replies with an empty JSON object, because the client needs only success,
            // not data.
            call.json(emptyMap<String, Any>())
        }
        // The answer streams as server-sent events; /api/chat/events resumes a stream after a given event id.
        routes.post("/api/chat") { stream(call, ai.ask(call.body(ChatRequest::class.java, 42_000_000)), null) }
        routes.get("/api/chat/events") {
            // A non-blank after parameter wins over the Last-Event-ID header, and anything that is
            // not an integer becomes null. For example, ?after=12 gives 12, an empty after with
            // header 7 gives 7, and abc gives null.
            val after = (query(call, "after").takeIf { it.isNotBlank() }
                ?: header(call, "Last-Event-ID"))?.toIntOrNull()
            val turnId = query(call, "turn")
            // The turn is checked before any stream opens, so an expired turn gets an error reply
            // rather than an empty event stream.
            if (!ai.canFollow(turnId)) {
                throw AiFailure(
                    "AI_TURN_NOT_FOUND",
                    "That answer is no longer available to follow. Open the conversation to see it.",
                )
            }
            stream(call, turnId, after)
        }
        routes.post("/api/chat/stop") {
            // Stopping replies with an empty JSON object whatever state the turn was in.
            ai.stop(call.body(TurnStopRequest::class.java).turnId)
            call.json(emptyMap<String, Any>())
        }
        routes.get("/api/follow-ups") { call.json(ai.followUps(query(call, "conversation"))) }

        routes.post("/api/review/questions") { call.json(ai.reviewQuestions(call.body(ReviewContextRequest::class.java))) }
        // Usage over the last `days` days, 30 by default.
        routes.get("/api/usage") { call.json(ai.usage(query(call, "days").toIntOrNull() ?: 30)) }
        // Failures over the last `days` days for the given agent.
        routes.get("/api/usage/failures") {
            // The agent is passed as given, so a missing parameter reaches usageFailures as a
            // blank string rather than null.
            call.json(ai.usageFailures(query(call, "agent"), query(call, "days").toIntOrNull() ?: 30))
        }
        // Per-turn usage; `sort=costliest` puts the costliest turns first.
        routes.get("/api/usage/turns") {
            // Only the exact value costliest sets this, so sort=Costliest or no sort at all passes
            // false.
            val sortCostliest = query(call, "sort") == "costliest"
            call.json(ai.usageTurns(
                query(call, "agent"),
                query(call, "days").toIntOrNull() ?: 30,
                sortCostliest,
            ))
        }

        // The assistant's agent and its saved memory.
        routes.get("/api/ai/agent") {
            // Unlike the usage routes, a blank agent here is turned into null before the lookup.
            call.json(ai.agent(query(call, "agent").takeIf { it.isNotBlank() }))
        }
        routes.post("/api/ai/memory") {
            call.json(ai.remember(call.body(MemoryRequest::class.java, 4000).text))
        }
        routes.post("/api/ai/memory/delete") {
            ai.forget(call.body(MemoryIdRequest::class.java).id)
            call.json(emptyMap<String, Any>())
        }
    }

    /**
     * Each item from follow is split into an event id and an event. The event is sent under its
     * own type, with the id as a string, so a reconnecting client can resume through Last-Event-ID
     * or the after parameter.
     */
    private suspend fun stream(call: ApplicationCall, turnId: String, after: Int?) {
        call.sse(ai.follow(turnId, after)) { sse, (id, event) ->
            sse.send(event.type, event, id.toString())
        }
    }
}
