/*
 * Serves a unit-test workspace over HTTP and a websocket. Each route reads its query parameters,
 * checks the "root" parameter against the open project root, calls the matching UnitTestWorkspace
 * method and writes the result as JSON. The root check runs in every route before the workspace is
 * touched, so a stale or missing root ends the request with a 409 refusal. Other missing text
 * parameters are passed on as empty strings.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.UnitTestRefusal
import com.altatix.unittests.UnitTestWorkspace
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
import java.nio.file.Path

/**
 * The root supplier is read on each request, so a project switch takes effect without rebuilding
 * the controller.
 */
class UnitTestsController(
    private val tests: UnitTestWorkspace,
    private val root: () -> Path?,
) {
    fun register(routes: Route) {
        routes.get("/api/unit-tests/profiles") {
            call.json(tests.profiles(call.request.queryParameters["root"].folder()))
        }
        // A missing file parameter reaches filePlans as an empty string; the workspace decides
        // what that means.
        routes.get("/api/unit-tests/file") {
            call.json(
                tests.filePlans(
                    call.request.queryParameters["root"].folder(),
                    call.request.queryParameters["file"].orEmpty(),
                ),
            )
        }
        routes.get("/api/unit-tests/history") {
            call.json(tests.history(call.request.queryParameters["root"].folder()))
        }
        // Any of id, base and head that is absent is sent as an empty string.
        routes.get("/api/unit-tests/changed") {
            call.json(
                tests.changed(
                    call.request.queryParameters["root"].folder(),
                    call.request.queryParameters["id"].orEmpty(),
                    call.request.queryParameters["base"].orEmpty(),
                    call.request.queryParameters["head"].orEmpty(),
                ),
            )
        }
        // The log text is wrapped in an object under "text", so the response is a JSON object
        // rather than a bare string.
        routes.get("/api/unit-tests/log") {
            call.json(
                mapOf(
                    "text" to tests.log(
                        call.request.queryParameters["root"].folder(),
                        call.request.queryParameters["id"].orEmpty(),
                    ),
                ),
            )
        }
        routes.post("/api/unit-tests/profile") {
            // Arguments are evaluated left to right, so the root is checked before the request
            // body is parsed.
            tests.save(call.request.queryParameters["root"].folder(), call.body(UnitTestProfile::class.java))
            // True is written only after save returns; if save throws, no success reply is sent.
            call.json(true)
        }
        routes.post("/api/unit-tests/run") {
            call.json(
                tests.start(
                    call.request.queryParameters["root"].folder(),
                    call.body(UnitTestProfile::class.java),
                    call.request.queryParameters["suite"].orEmpty(),
                    call.request.queryParameters["case"].orEmpty(),
                ),
            )
        }
        routes.post("/api/unit-tests/rerun-failed") {
            call.json(tests.rerunFailed(call.request.queryParameters["root"].folder(), call.request.queryParameters["id"].orEmpty()))
        }
        routes.post("/api/unit-tests/stop") {
            // Stop returns nothing, so the route answers with true once the call completes.
            tests.stop(call.request.queryParameters["root"].folder(), call.request.queryParameters["id"].orEmpty())
            call.json(true)
        }
        routes.post("/api/unit-tests/health") {
            call.json(tests.health(call.request.queryParameters["root"].folder()))
        }
        routes.socket("/api/unit-tests/watch", OutboxPolicy(4, 33_554_432L, Overflow.DROP_OLDEST)) {
            // The root is checked once when the socket opens. Each emitted attempt becomes one
            // text frame, for example {"type":"attempt","attempt":{...}}.
            forward(this, tests.watch(call.request.queryParameters["root"].folder()).map {
                Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "attempt", "attempt" to it)))
            })
            // Suspends the handler until the socket closes.
            awaitClose(this)
        }
    }

    // Requests must name the project root that is currently open.
    private fun String?.folder() =
        root()?.takeIf { it.toString() == this } ?: throw UnitTestRefusal(409, "Reopen Unit tests in the current project.")
}
