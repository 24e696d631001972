/*
 * Exposes the gym manager over HTTP. Each route takes a path id, a numeric query value or a typed
 * JSON body read with a per-route number, passes it to one GymManager call and writes that call's
 * result back as JSON. Routes fall into dashboard reads, the lifecycle of a single rep keyed by
 * id, and a library of problems keyed by id. The controller holds only the manager, and no
 * endpoint exists until register is called on a Route.
 */
package com.altatix.cli.controller.explain

import com.altatix.codegym.GymManager
import com.altatix.codegym.wire.CodeRequest
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

class GymController(
    private val gym: GymManager,
) {
    fun register(routes: Route) {
        with(routes) {
            get("/api/gym") { call.json(gym.overview()) }
            post("/api/gym/workout") { call.json(gym.workout()) }
            get("/api/gym/history") {
                // A missing or non-numeric limit falls back to 50, so ?limit=abc yields 50, while
                // a negative number is passed through unchanged.
                call.json(gym.history(call.request.queryParameters["limit"]?.toIntOrNull() ?: 50))
            }
            get("/api/gym/stats") { call.json(gym.stats(call.request.queryParameters["days"]?.toIntOrNull() ?: 90)) }

            post("/api/gym/rep") { call.json(gym.start(call.body<NewRepRequest>(4_000))) }
            get("/api/gym/rep/{id}") { call.json(gym.rep(call.parameters["id"].orEmpty())) }
            post("/api/gym/rep/{id}/think") {
                call.json(gym.think(call.parameters["id"].orEmpty(), call.body<ThinkRequest>(20_000)))
            }
            post("/api/gym/rep/{id}/hint") { call.json(gym.hint(call.parameters["id"].orEmpty())) }
            post("/api/gym/rep/{id}/check") {
                // Only the code field of the request reaches the manager, and the tests route
                // below uses the same request type the same way.
                call.json(gym.check(call.parameters["id"].orEmpty(), call.body<CodeRequest>(200_000).code))
            }
            post("/api/gym/rep/{id}/tests") {
                call.json(gym.tests(call.parameters["id"].orEmpty(), call.body<CodeRequest>(200_000).code))
            }
            post("/api/gym/rep/{id}/submit") {
                call.json(gym.submit(call.parameters["id"].orEmpty(), call.body<SubmitRequest>(200_000)))
            }
            post("/api/gym/rep/{id}/give-up") { call.json(gym.giveUp(call.parameters["id"].orEmpty())) }
            post("/api/gym/rep/{id}/run") {
                call.json(gym.runExamples(call.parameters["id"].orEmpty(), call.body<RunRequest>(200_000)))
            }

            get("/api/gym/problems") { call.json(gym.problems()) }
            post("/api/gym/problems") { call.json(gym.paste(call.body<PasteRequest>(200_000))) }
            get("/api/gym/problems/{id}") { call.json(gym.problem(call.parameters["id"].orEmpty())) }
            delete("/api/gym/problems/{id}") {
                // The reply is a fixed {"deleted": true}, written only if deleteProblem returns
                // without throwing.
                gym.deleteProblem(call.parameters["id"].orEmpty())
                call.json(mapOf("deleted" to true))
            }
            // Starts a rep from a stored problem, whereas POST /api/gym/rep starts one from a
            // NewRepRequest body.
            post("/api/gym/problems/{id}/rep") { call.json(gym.startProblem(call.parameters["id"].orEmpty())) }
            put("/api/gym/problems/{id}/examples") {
                call.json(gym.editExamples(call.parameters["id"].orEmpty(), call.body<SamplesRequest>(200_000)))
            }
            get("/api/gym/problems/{id}/tests") { call.json(gym.problemTests(call.parameters["id"].orEmpty())) }
            get("/api/gym/problems/{id}/submissions") { call.json(gym.submissions(call.parameters["id"].orEmpty())) }
        }
    }
}
