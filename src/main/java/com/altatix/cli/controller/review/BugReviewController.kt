package com.altatix.cli.controller.review

import com.altatix.bugreview.BugReview
import com.altatix.bugreview.loop.ReviewFocus
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.bugreview.test.TestAgents
import com.altatix.client.Json
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.request.RequirementsSaveRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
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

/**
 * The HTTP + live surface the review UI talks to:
 *
 * - `GET  /api/bugreview/canvas` — the canvas for the requested base/head.
 * - `GET  /api/bugreview/test/live` — live test progress over a WebSocket.
 * - `POST /api/bugreview/test` — start the test agents.
 * - `GET / POST /api/bugreview/requirements*` — the requirements session.
 */
class BugReviewController(
    private val bugReview: BugReview,
    private val tests: TestAgents,
    private val requirements: ReviewRequirements,
    private val focus: ReviewFocus = ReviewFocus(),
    private val folder: () -> String? = { null },
) {
    // Most routes identify the review by the `base` and `head` query parameters. Test start and
    // requirements save and source take them from the request body.
    fun register(routes: Route) {
        routes.get("/api/bugreview/canvas") {
            // The canvas is built before the sighting is recorded, so a request that fails here
            // records nothing. The folder lambda runs on every request, so a folder that becomes
            // known later applies from then on.
            val canvas = bugReview.canvas(base = query(call, "base"), head = query(call, "head"))
            // When a folder is known, record that this base/head was seen in it.
            folder()?.let { path ->
                focus.saw(path, base = query(call, "base"), head = query(call, "head"))
            }
            call.json(canvas)
        }
        routes.post("/api/bugreview/test") {
            val response = tests.start(call.body(ReviewTestRequest::class.java))
            call.json(response)
        }
        routes.post("/api/bugreview/test/stop") {
            val response = tests.stop(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        // Returns the current test state once. Clients wanting updates use the live socket
        // instead.
        routes.get("/api/bugreview/test") {
            call.json(tests.current(base = query(call, "base"), head = query(call, "head")))
        }
        routes.get("/api/bugreview/requirements") {
            val response = requirements.of(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        // Opens a requirements session for the given base/head.
        routes.post("/api/bugreview/requirements/open") {
            val response = requirements.open(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        // Add a requirements source; reading the body gets a five-minute timeout.
        routes.post("/api/bugreview/requirements/source") {
            val request: RequirementSourceRequest = call.body(RequirementSourceRequest::class.java, 300_000)
            val response = requirements.addSource(request)
            call.json(response)
        }
        // Lists the requirements sessions for the given base/head.
        routes.get("/api/bugreview/requirements/sessions") {
            val response = requirements.sessions(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        // Remove the source whose id is given.
        routes.post("/api/bugreview/requirements/source/remove") {
            // The source to remove is read from the `id` query parameter and scoped to the same
            // base/head pair.
            val response = requirements.removeSource(
                base = query(call, "base"),
                head = query(call, "head"),
                sourceId = query(call, "id"),
            )
            call.json(response)
        }
        // Save the edited requirements; reading the body gets a five-minute timeout.
        routes.post("/api/bugreview/requirements/save") {
            val request: RequirementsSaveRequest = call.body(RequirementsSaveRequest::class.java, 300_000)
            // Unlike the other requirements routes, save takes base and head from the JSON body
            // rather than the query string.
            val response = requirements.write(request.base, request.head, request.requirements)
            call.json(response)
        }
        routes.post("/api/bugreview/requirements/confirm") {
            val response = requirements.confirm(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        routes.post("/api/bugreview/requirements/skip") {
            val response = requirements.skip(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        routes.post("/api/bugreview/requirements/reopen") {
            val response = requirements.reopen(base = query(call, "base"), head = query(call, "head"))
            call.json(response)
        }
        // Streams each test progress event as a `progress` frame until the socket closes.
        socket(routes, "/api/bugreview/test/live", WHOLE) {
            val flow = tests.follow(base = query(call, "base"), head = query(call, "head"))
            // Each frame serializes as {"type":"progress","progress":<event>}. Map `+` keeps
            // insertion order and lets later pairs win, so a field named "type" would replace the
            // discriminator.
            forward(flow.map { message("progress", "progress" to it) })
            awaitClose()
        }
    }

    /** A typed push frame: a `type` discriminator plus the event payload, as a text message. */
    private fun message(type: String, vararg fields: Pair<String, Any?>): Message =
        Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields))

    private companion object {
        /**
         * Lets up to 64 frames / 4 MiB queue for a socket, and closes a reader that falls behind
         * instead of dropping frames silently.
         */
        val WHOLE = OutboxPolicy(capacity = 64, maxBytes = 4L shl 20, overflow = Overflow.CLOSE)
    }
}
