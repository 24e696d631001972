/*
 * Serves an ExecutionTracer, and an optional ExecutionRecorder, over HTTP routes and websockets. A
 * WatchedSampler holds the latest process listing, which the live socket forwards as JSON text
 * messages. Nothing is served until register mounts the routes. The recording routes are added
 * only when a recorder was supplied.
 */
package com.altatix.cli.controller.run

import com.altatix.cli.controller.app.ProcessListing
import com.altatix.client.Json
import com.altatix.client.request.TraceAttachRequest
import com.altatix.client.request.TraceLaunchRequest
import com.altatix.client.request.TraceSessionRequest
import com.altatix.client.request.TraceStartRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.tracer.ExecutionTracer
import com.altatix.tracer.TracerException
import com.altatix.tracer.recording.ExecutionRecorder
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.WatchedSampler
import com.altatix.websocket.awaitClose
import com.altatix.websocket.encodedOnce
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The scope owns the background sampling and the poke watcher. The default scope uses a
 * SupervisorJob, so a failed child coroutine does not cancel its siblings. Because pokes defaults
 * to an empty flow, only the fixed cadence drives sampling unless a caller passes a flow.
 */
class TracerController(
    private val tracer: ExecutionTracer,
    private val recorder: ExecutionRecorder? = null,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    processesEveryMs: Long = PROCESSES_EVERY_MS,
    pokes: Flow<*> = emptyFlow<Unit>(),
) {
    // The process listing is sampled in the background on a fixed cadence and whenever `pokes` emits;
    // a tracer failure is reported as a listing carrying the error message.
    internal val processes: WatchedSampler<ProcessListing> = WatchedSampler(scope, processesEveryMs) {
        // Only TracerException is caught, so any other exception thrown by tracer.processes()
        // escapes the sampling block.
        try {
            ProcessListing(tracer.processes(), null)
        } catch (e: TracerException) {
            // On failure the listing is null and the error field carries the message, so clients
            // must check both fields.
            ProcessListing(null, e.message)
        }
    }

    init {
        // This init block runs after processes is assigned because Kotlin initializes properties
        // and init blocks in declaration order. Moving it above the property would hand
        // pokeWatcher an uninitialized sampler.
        scope.launch { pokeWatcher(pokes, processes) }
    }

    /**
     * Each sampled listing is wrapped as {"type":"processes","listing":...}, which lets socket
     * clients tell listing messages apart by their type field.
     */
    private val listed: Flow<Message> = encodedOnce(processes.values) {
        Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "processes", "listing" to it)))
    }

    fun register(routes: Route) {
        recorder?.let { recordings(routes, it) }
        // This route calls the tracer directly instead of reading the sampler, so a
        // TracerException here is not turned into an error listing.
        routes.get("/api/tracer/processes") { call.json(tracer.processes()) }
        // Refresh answers with the sampler's processes.now() result rather than a direct tracer
        // call.
        routes.post("/api/tracer/processes/refresh") { call.json(processes.now()) }
        // Listings are queued under the LISTING policy, and the handler stays open until the
        // client closes the socket.
        routes.socket("/api/tracer/processes/live", LISTING) {
            forward(listed)
            awaitClose()
        }
        routes.get("/api/tracer/sessions") { call.json(tracer.sessions()) }
        routes.get("/api/tracer/sessions/{id}") {
            // A missing id becomes an empty string and is still passed to the tracer.
            val id = call.parameters["id"].orEmpty()
            // When no scope query parameter is given, the lookup uses "project".
            val scope = call.request.queryParameters["scope"] ?: "project"
            call.json(tracer.session(id, scope))
        }
        routes.post("/api/tracer/attach") {
            val request = call.body<TraceAttachRequest>()
            call.json(tracer.attach(request.pid, request.startedAt, request.intervalMs, request.exact))
        }
        routes.post("/api/tracer/launch") {
            val request = call.body<TraceLaunchRequest>()
            call.json(tracer.launch(request.adapter, request.intervalMs))
        }
        routes.post("/api/tracer/start") {
            val request = call.body<TraceStartRequest>()
            call.json(tracer.start(request.adapter, request.target, request.intervalMs, request.exact))
        }
        routes.post("/api/tracer/detach") {
            val id = call.body<TraceSessionRequest>().id
            call.json(tracer.detach(id))
        }
        routes.post("/api/tracer/reset") {
            val id = call.body<TraceSessionRequest>().id
            call.json(tracer.reset(id))
        }
        routes.post("/api/tracer/discard") {
            val id = call.body<TraceSessionRequest>().id
            // Discard replies with the updated session list rather than a status for the removed
            // session.
            tracer.discard(id)
            call.json(tracer.sessions())
        }
    }

    private fun recordings(routes: Route, recorder: ExecutionRecorder) {
        // Reads the "id" path parameter, yielding an empty string when it is absent. The same
        // extractor is reused by every recording route below.
        val id = { parameters: Parameters -> parameters["id"].orEmpty() }
        routes.get("/api/tracer/recordings") { call.json(recorder.list()) }
        routes.get("/api/tracer/recordings/targets") { call.json(recorder.runTargets()) }
        routes.post("/api/tracer/recordings") {
            val request = call.body<StartRecordingRequest>()
            // The single attach in the request becomes a one-element attaches list. Warnings are
            // computed from the same attach and trace values.
            call.json(
                recorder.start(
                    branches = request.branches,
                    runTargets = request.runTargets,
                    attaches = listOf(request.attach),
                    trace = request.trace,
                    timeoutMs = request.timeoutMs,
                    warnings = generalWarnings(request.attach, request.trace),
                ),
            )
        }
        routes.get("/api/tracer/recordings/{id}") { call.json(recorder.ready(id(call.parameters))) }
        routes.post("/api/tracer/recordings/{id}/stop") { call.json(recorder.stop(id(call.parameters))) }
        routes.post("/api/tracer/recordings/{id}/fresh") { call.json(recorder.fresh(id(call.parameters))) }
        routes.post("/api/tracer/recordings/{id}/producer") { call.json(recorder.producer(id(call.parameters))) }
        routes.post("/api/tracer/recordings/{id}/discard") {
            recorder.discard(id(call.parameters))
            call.json(recorder.list())
        }
        routes.get("/api/tracer/recordings/{id}/events") {
            call.json(
                recorder.events(
                    id = id(call.parameters),
                    cursor = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0,
                    pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 0,
                    connection = call.request.queryParameters["connection"].orEmpty(),
                ),
            )
        }
        routes.get("/api/tracer/recordings/{id}/sources/{connection}/{source}") {
            hashSource(
                value = recorder.source(
                    recordingId = id(call.parameters),
                    connection = call.parameters["connection"].orEmpty(),
                    source = call.parameters["source"].orEmpty(),
                ),
                includeHashes = call.request.queryParameters["hashes"] != "false",
                pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: MAX_PAGE_BYTES,
            )
        }
        routes.socket("/api/tracer/recordings/{id}/stream", STREAM) {
            // The id extractor function itself is passed on, not an already resolved id.
            serveRecording(id, recorder)
        }
    }

    private companion object {
        const val MAX_PAGE_BYTES = 1_048_576

        // Default interval between periodic process refreshes.
        const val PROCESSES_EVERY_MS = 3_000L

        // Shallow queue for process listings; the oldest queued listing is dropped on overflow.
        val LISTING = OutboxPolicy(4, 2_097_152L, Overflow.DROP_OLDEST)

        // Recording event stream; the socket is closed when the queue overflows.
        val STREAM = OutboxPolicy(64, 8_388_608L, Overflow.CLOSE)
    }
}
