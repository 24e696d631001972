/*
 * Exposes a Runner over HTTP and WebSocket routes, mostly returning its results as JSON. Handlers
 * that need a working folder resolve it through folder(), which turns a missing root into a 409
 * RunnerException; run-level, start and stop routes never ask for one, so they work with no folder
 * open. Suggestion scans, drafts and questions are wrapped by slow, which hands them to runSlow
 * with a kind and a title. The two live sockets forward flows from the runner as JSON text frames
 * built by message, both under the shared STREAM outbox policy.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunDraftRequest
import com.altatix.client.request.RunOrderRequest
import com.altatix.client.request.RunStartRequest
import com.altatix.client.request.RunUnsavedRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.notification.Notifier
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import com.altatix.runner.device.PhysicalDevices
import com.altatix.runner.device.Simulators
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile

/**
 * The run panel's HTTP API: configurations, runs (start / stop / restart), the
 * choices for building one, devices, and the output / live-stats / live-status
 * surfaces that only a running thing produces.
 */
class RunnerController(
    internal val runner: Runner,
    internal val root: () -> Path?,
    private val files: suspend () -> List<String>,
    internal val notifier: Notifier = Notifier.NONE,
    internal val simulators: Simulators = Simulators(),
    internal val devices: PhysicalDevices = PhysicalDevices(),
) {

    /**
     * Call once with the route that should own these paths; every path is absolute, starting at
     * /api/runner.
     */
    fun register(routes: Route) {
        // Inside this block get and post attach to routes, while socket is given routes
        // explicitly.
        with(routes) {
            // The `{id}` path parameter, empty when absent.
            val id: (Parameters) -> String = { parameters -> parameters["id"] ?: "" }

            // ── Saved configurations ─────────────────────────────────────────
            get("/api/runner/configurations") { call.json(runner.configurations(folder())) }
            get("/api/runner/docker/containers") { call.json(runner.dockerContainers(folder())) }
            // The folder is resolved before the id, so a missing folder fails with 409 before
            // runner.watchDocker is called.
            post("/api/runner/docker/containers/{id}/watch") {
                val folder = folder()
                call.json(runner.watchDocker(folder, id(call.parameters)))
            }
            // Without an id the body is saved through the two-argument save; the path-id form
            // below passes the id as a third argument.
            post("/api/runner/configurations") {
                val folder = folder()
                call.json(runner.save(folder, call.body<RunConfigurationRequest>()))
            }
            // folder() runs before the body is read, so with no folder open the request fails with
            // 409 without parsing the JSON.
            post("/api/runner/configurations/{id}") {
                val folder = folder()
                val body = call.body<RunConfigurationRequest>()
                call.json(runner.save(folder, body, id(call.parameters)))
            }
            // Only the ids list from the body is passed on.
            post("/api/runner/configurations/order") {
                val folder = folder()
                call.json(runner.reorder(folder, call.body<RunOrderRequest>().ids))
            }
            // `folder()` is read before the delete, so with no folder open nothing is removed and
            // the call answers 409.
            post("/api/runner/configurations/{id}/delete") {
                val folder = folder()
                runner.delete(id(call.parameters))
                call.json(runner.configurations(folder))
            }

            // ── Starting ─────────────────────────────────────────────────────
            post("/api/runner/configurations/{id}/start") { call.json(runner.startAll(id(call.parameters))) }
            // Start and stop routes do not call folder(), so they do not fail with 409 when no
            // folder is open.
            post("/api/runner/start") { call.json(runner.startAll(call.body<RunStartRequest>().ids)) }
            // Stops by configuration id, the counterpart of the start route above.
            post("/api/runner/configurations/{id}/stop") { call.json(runner.stopAll(id(call.parameters))) }

            // ── A run that was never saved ───────────────────────────────────
            // Its key must start with `panel:`.
            post("/api/runner/unsaved") {
                // The body is parsed first, and its key is checked before folder() is read.
                val request = call.body<RunUnsavedRequest>()
                // A key like panel:api passes; api alone gets a 400 even when no folder is open,
                // because the check comes before folder().
                if (!request.key.startsWith(UNSAVED)) {
                    throw RunnerException(400, "A run that is not saved is named `panel:\u2026`.")
                }
                // Only the key and definition from the request are passed, together with the
                // resolved folder.
                call.json(
                    runner.startUnsaved(
                        folder = folder(),
                        key = request.key,
                        definition = request.definition,
                    ),
                )
            }
            get("/api/runner/suggestions") { call.json(runner.suggestions(folder(), files())) }
            // The handler runs with the call that slow receives, so folder() and files() are
            // evaluated only once runSlow invokes it.
            post(
                "/api/runner/suggestions/scan",
                slow("runner-scan", "Runner scan") { call ->
                    call.json(runner.discover(folder(), files()))
                },
            )
            post(
                "/api/runner/draft",
                slow("runner-draft", "Runner draft") { call ->
                    val request = call.body<RunDraftRequest>()
                    // Only the asked and mentions fields of the draft request reach the runner.
                    call.json(runner.draft(folder(), files(), request.asked, request.mentions))
                },
            )
            // The whole RunAskRequest body is passed on, unlike the draft route.
            post(
                "/api/runner/ask",
                slow("runner-ask", "Runner question") { call ->
                    call.json(runner.ask(folder(), files(), call.body<RunAskRequest>()))
                },
            )
            get("/api/runner/devices") {
                // coroutineScope waits for both reads; if either one throws, the other is
                // cancelled and the error propagates out of this handler.
                val (physical, simulated) = coroutineScope {
                    // awaitAll returns the results in list order, so the destructuring puts the
                    // physical devices first.
                    listOf(async { devices.read() }, async { simulators.read() }).awaitAll()
                }
                // The reply is one combined list, physical devices before simulators.
                call.json(physical + simulated)
            }

            // ── Runs ─────────────────────────────────────────────────────────
            get("/api/runner/runs") { call.json(runner.runs.value) }
            get("/api/runner/runs/{id}") { call.json(runner.run(id(call.parameters))) }
            // Stop and restart act on a run id, not a configuration id, and return whatever the
            // runner reports.
            post("/api/runner/runs/{id}/stop") { call.json(runner.stop(id(call.parameters))) }
            // Like stop, restart never reads the folder.
            post("/api/runner/runs/{id}/restart") { call.json(runner.restart(id(call.parameters))) }

            get("/api/runner/runs/{id}/stats") { call.json(runner.stats(id(call.parameters)).value) }
            // Live stats over a socket; polling `/stats` remains the fallback.
            socket(
                routes = routes,
                path = "/api/runner/runs/{id}/stats/live",
                policy = STREAM,
            ) {
                // StatsMessageTransform gets this controller and the flow collector, and its
                // Boolean result decides whether transformWhile keeps collecting; join holds the
                // socket open until forwarding finishes.
                forward(
                    source = runner.stats(id(call.parameters)).transformWhile { stats ->
                        // Collecting stops once the ended snapshot is sent, so the socket closes with the run.
                        StatsMessageTransform(this@RunnerController)(this, stats)
                    },
                ).join()
            }

            get("/api/runner/runs/{id}/output") {
                // A missing or non-numeric after starts at offset 0. bytes is clamped to
                // 1..PAGE_BYTES, so bytes=0 becomes 1, bytes=1000000 becomes 262144, and no bytes
                // at all means a full 262144-byte page.
                val parameters = call.request.queryParameters
                val runId = id(call.parameters)
                call.json(
                    runner.output(
                        runId = runId,
                        fromOffset = parameters["after"]?.toLongOrNull() ?: 0,
                        maxBytes = (parameters["bytes"]?.toIntOrNull() ?: PAGE_BYTES)
                            .coerceIn(1, PAGE_BYTES),
                    ),
                )
            }
            // Unlike the stats socket, this one has no stop condition of its own and runs until
            // runner.stream completes.
            socket(
                routes = routes,
                path = "/api/runner/runs/{id}/stream",
                policy = STREAM,
            ) {
                // The run id is read once and used for the whole stream.
                val runId = id(call.parameters)
                // Each event goes out as {"type":"event","event":…} through message.
                forward(
                    source = runner.stream(runId).map { event -> message("event", "event" to event) },
                ).join()
            }
        }
    }

    /** Wraps a long-running handler; `kind` and `title` name the work. */
    private fun slow(
        kind: String,
        title: String,
        handler: suspend (ApplicationCall) -> Unit,
    ): suspend RoutingContext.() -> Unit = {
        runSlow(this, kind, title, handler)
    }

    /** The folder a run happens in; unset is a conflict, not a crash. */
    private fun folder(): Path =
        root() ?: throw RunnerException(409, "Open a folder to run something in it.")

    /**
     * Builds a map with type first, then adds the fields in order, and serializes it with
     * Json.mapper into a text frame. Later entries win, so a field also named type replaces the
     * given type; message("event", "event" to e) yields {"type":"event","event":e}.
     */
    fun message(type: String, vararg fields: Pair<String, Any?>): Message =
        Message.Text(Json.mapper.writeValueAsBytes(mapOf<String, Any?>("type" to type) + fields))

    /**
     * UNSAVED is the prefix an unsaved run's key must carry, and STREAM sets the same outbox
     * limits on both live sockets: capacity 16, 2 MiB, and closing on overflow.
     */
    private companion object {
        const val UNSAVED = "panel:"

        /** A page of event tail, so a busy log never arrives whole. */
        const val PAGE_BYTES = 256 * 1024

        /** Interactive relays quench observers instead of buffering them toward exit. */
        val STREAM = OutboxPolicy(capacity = 16, maxBytes = 2L * 1024 * 1024, overflow = Overflow.CLOSE)
    }
}
