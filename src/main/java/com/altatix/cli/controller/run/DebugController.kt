/*
 * Exposes the debugger over HTTP routes and one websocket. Each route reads path parameters, query
 * parameters or a JSON body, calls one DebugManager method and answers with that method's result
 * as JSON. The controller keeps no state beyond the manager passed in, and register must be called
 * on a Route before any endpoint exists. The sessions and paused routes return a snapshot of the
 * current value, while /api/debug/live merges those same sources with breakpoint and recording
 * changes into typed text messages that are pushed as they happen.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.request.BreakpointHoldRequest
import com.altatix.client.request.BreakpointOptionsRequest
import com.altatix.client.request.BreakpointsRequest
import com.altatix.client.request.DebugEvaluateRequest
import com.altatix.client.request.DebugExceptionsRequest
import com.altatix.client.request.DebugMuteRequest
import com.altatix.client.request.DebugRunToRequest
import com.altatix.client.request.DebugSetValueRequest
import com.altatix.client.request.DebugStepRequest
import com.altatix.debugger.DebugManager
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.forward
import com.altatix.websocket.socket

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * HTTP and websocket endpoints for the debugger; state changes stream live over /api/debug/live.
 */
class DebugController(private val debugger: DebugManager) {
    /**
     * LIVE allows up to 32 queued messages and 16L * 1024 * 1024 = 16,777,216 bytes, and chooses
     * Overflow.CLOSE for when the outbox exceeds those limits.
     */
    private companion object {
        /** Default page size for a variable's children. */
        const val PAGE = 100

        /** Outbox policy for the live debug socket. */
        val LIVE = OutboxPolicy(capacity = 32, maxBytes = 16L * 1024 * 1024, overflow = Overflow.CLOSE)
    }

    /**
     * Installs every debug route on the given Route; the handlers run once for each request they
     * match.
     */
    fun register(routes: Route) {
        routes.post("/api/debug/configurations/{id}/start") {
            // A missing id becomes an empty string, so the manager decides how to answer an
            // unknown or blank configuration.
            call.json(debugger.start(call.parameters["id"].orEmpty()))
        }

        routes.get("/api/debug/sessions") {
            // Reads the sessions value once at request time; clients that need later changes use
            // the live socket instead.
            call.json(debugger.sessions.value)
        }

        routes.get("/api/debug/breakpoints") {
            call.json(debugger.breakpoints())
        }

        /** Install a file's full breakpoint line list. */
        routes.post("/api/debug/breakpoints") {
            val request = call.body<BreakpointsRequest>()
            call.json(debugger.setBreakpoints(request.file, request.lines))
        }

        routes.post("/api/debug/breakpoints/hold") {
            val request = call.body<BreakpointHoldRequest>()
            call.json(debugger.hold(request.file, request.line, request.hold))
        }

        routes.get("/api/debug/recordings") {
            call.json(debugger.recordings())
        }

        routes.get("/api/debug/history") {
            call.json(debugger.history())
        }

        routes.get("/api/debug/history/{id}") {
            call.json(debugger.recording(call.parameters["id"].orEmpty()))
        }

        routes.post("/api/debug/history/clear") {
            debugger.clearHistory()
            // Clears the history, then returns it in the same response, so the client sees the
            // emptied history without a second request.
            call.json(debugger.history())
        }

        routes.post("/api/debug/sessions/{runId}/detach") {
            call.json(debugger.detach(call.parameters["runId"].orEmpty()))
        }

        /** Step through a recording. */
        routes.post("/api/debug/recordings/{id}/step") {
            // The action arrives as text and StepAction.of maps it to a step action before the
            // recording with the path id is stepped.
            val action = StepAction.of(call.body<DebugStepRequest>().action)
            call.json(debugger.step(call.parameters["id"].orEmpty(), action))
        }

        /** Set one breakpoint's options (mode/condition/enabled). */
        routes.post("/api/debug/breakpoints/options") {
            val request = call.body<BreakpointOptionsRequest>()
            call.json(
                debugger.options(
                    request.file, request.line, request.mode, request.condition, request.enabled
                )
            )
        }

        /** Mute or unmute all breakpoints. */
        routes.post("/api/debug/mute") {
            val muted = call.body<DebugMuteRequest>().muted
            // Wraps the manager's result in an object, so a request with muted true answers
            // {"muted": <result>}.
            call.json(mapOf("muted" to debugger.mute(muted)))
        }

        /** The current exception-breakpoint policy. */
        routes.get("/api/debug/exceptions") {
            call.json(debugger.exceptions())
        }

        /** Set the exception-breakpoint policy (caught/uncaught). */
        routes.post("/api/debug/exceptions") {
            val request = call.body<DebugExceptionsRequest>()
            // The two request flags are packed into one ExceptionBreaks value, which replaces the
            // policy through the setter overload of exceptions.
            call.json(debugger.exceptions(ExceptionBreaks(request.caught, request.uncaught)))
        }

        /** Edit a variable's value through its setter. */
        routes.post("/api/debug/set-value") {
            val request = call.body<DebugSetValueRequest>()
            call.json(debugger.setValue(request.setter, request.value))
        }

        routes.get("/api/debug/paused") {
            call.json(debugger.paused.value)
        }

        routes.get("/api/debug/frames/{frameId}/variables") {
            call.json(debugger.variables(call.parameters["frameId"].orEmpty()))
        }

        routes.post("/api/debug/frames/{frameId}/evaluate") {
            val frameId = call.parameters["frameId"].orEmpty()
            val expression = call.body<DebugEvaluateRequest>().expression
            call.json(debugger.evaluate(frameId, expression))
        }

        /** Server-paged expansion of one variable's children. */
        routes.get("/api/debug/variables/{ref}") {
            // Absent or non-numeric values fall back to defaults, so ?start=abc&count=50 gives
            // start 0 and count 50, and no count gives PAGE, which is 100. Negative numbers parse
            // and are passed on unchanged.
            val start = call.request.queryParameters["start"]?.toIntOrNull() ?: 0
            val count = call.request.queryParameters["count"]?.toIntOrNull() ?: PAGE
            call.json(debugger.children(call.parameters["ref"].orEmpty(), start, count))
        }

        routes.post("/api/debug/paused/{pauseId}/step") {
            val pauseId = call.parameters["pauseId"].orEmpty()
            val action = StepAction.of(call.body<DebugStepRequest>().action)
            // Unlike the recording step route, this one acts on a live pause named by pauseId.
            call.json(debugger.control(pauseId, action))
        }

        /** Run on from a pause to the given file line. */
        routes.post("/api/debug/paused/{pauseId}/run-to") {
            val request = call.body<DebugRunToRequest>()
            call.json(debugger.runTo(call.parameters["pauseId"].orEmpty(), request.file, request.line))
        }

        /** Pause a running session. */
        routes.post("/api/debug/sessions/{runId}/pause") {
            call.json(debugger.pauseRun(call.parameters["runId"].orEmpty()))
        }

        /** Resume a paused session. */
        routes.post("/api/debug/sessions/{runId}/resume") {
            call.json(debugger.resumeRun(call.parameters["runId"].orEmpty()))
        }

        // Every debug state change rides one socket: sessions, breakpoints, recordings and pauses.
        routes.socket("/api/debug/live", LIVE) {
            // The four sources are interleaved in the order they emit, and each value is tagged
            // with its own type name, so one socket can carry all of them.
            val live = merge(
                debugger.sessions.map { message("sessions", "sessions" to it) },
                debugger.breakpointChanges.map { message("breakpoints", "breakpoints" to it) },
                debugger.recordingChanges.map { message("recording", "recording" to it) },
                debugger.paused.map { message("paused", "paused" to it) }
            )
            // join suspends the handler until forwarding ends, which keeps the socket open for as
            // long as messages flow.
            forward(live).join()
        }
    }

    /**
     * Puts "type" first and appends the fields; a field that is also named "type" replaces the
     * tag, because later pairs win in Map.plus. For example, message("paused", "paused" to p)
     * serializes to {"type":"paused","paused":p} and is sent as one text frame.
     */
    internal fun message(type: String, vararg fields: Pair<String, Any?>): Message =
        Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields).let(Message::Text)
}
