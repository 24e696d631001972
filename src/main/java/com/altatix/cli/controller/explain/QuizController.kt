/*
 * Exposes the quiz features over HTTP and a WebSocket, with each route bound to one QuizManager
 * call. POST routes decode a JSON body into a request object, pass its fields to the manager and
 * write the manager's result back as JSON. GET routes read query or path parameters instead. The
 * live socket streams the manager's progress flow to the client under the LIVE outbox policy until
 * the connection closes.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.Json
import com.altatix.client.request.QuizAnswerRequest
import com.altatix.client.request.QuizStartRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.quiz.Answer
import com.altatix.quiz.QuizManager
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

internal class QuizController(private val quiz: QuizManager) {
    fun register(routes: Route) {
        routes.post("/api/quiz/start") {
            val request = call.body<QuizStartRequest>()
            val retake = request.retake
            // A blank or absent retake id skips the retake attempt. If retake returns null, the
            // handler falls through and starts a new quiz from the same request.
            if (!retake.isNullOrBlank()) {
                val retaken = quiz.retake(retake)
                if (retaken != null) {
                    call.json(retaken)
                    return@post
                }
            }
            val started = quiz.start(
                request.path,
                request.folder,
                request.length,
                request.seed,
                request.topics,
                request.tracks,
            )
            call.json(started)
        }
        routes.post("/api/quiz/prepare") {
            val request = call.body<QuizStartRequest>()
            // Prepare reads the same request type as start but ignores its seed and retake fields.
            val session = quiz.prepare(
                request.path,
                request.folder,
                request.length,
                request.tracks,
                request.topics,
            )
            call.json(session)
        }
        routes.post("/api/quiz/prepare/stop") {
            call.json(quiz.stopPreparing())
        }
        routes.post("/api/quiz/answer") {
            val request = call.body<QuizAnswerRequest>()
            val answer = Answer(request.choice, request.line, request.order, request.code)
            val payload = quiz.answer(request.quizId, request.questionId, answer)
            call.json(payload)
        }
        routes.get("/api/quiz/results") {
            // This value is read directly from the query parameters, so scope is null when the
            // parameter is absent.
            val scope = call.request.queryParameters["scope"]
            call.json(quiz.results(scope))
        }
        routes.get("/api/quiz/topics") {
            val path = call.query("path")
            // Only the exact string "true" turns folder mode on. Any other value, or no value,
            // means false.
            val folder = call.query("folder") == "true"
            call.json(quiz.topics(path, folder))
        }
        routes.socket("/api/quiz/live", LIVE) {
            // Each progress value is sent as a JSON text frame shaped as
            // {"type":"progress","progress":...}.
            forward(
                this,
                quiz.live.map { progress ->
                    Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "progress", "progress" to progress)))
                },
            )
            // This keeps the handler suspended until the socket closes, so forwarding continues
            // for the whole connection.
            awaitClose(this)
        }
        routes.get("/api/quiz/{id}") {
            // A missing id becomes the empty string rather than null.
            val id = call.parameters["id"].orEmpty()
            call.json(quiz.quiz(id))
        }
        routes.get("/api/quiz/score") {
            val scope = call.query("scope")
            call.json(quiz.score(scope))
        }
        routes.get("/api/quiz/stats") {
            val scope = call.query("scope")
            call.json(quiz.stats(scope))
        }
    }

    companion object {
        /** Live progress keeps the newest snapshots when the outbox is full. */
        val LIVE = OutboxPolicy(capacity = 8, maxBytes = 2L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
