/*
 * Handles POST /api/trace/run by decoding a TraceRunRequest, running its script and input through
 * TraceMaker, and returning the result wrapped by TraceRun.of as JSON.
 */
package com.altatix.cli.controller.explain

import com.altatix.datatrace.TraceMaker
import com.altatix.datatrace.TraceRun
import com.altatix.datatrace.TraceRunRequest
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/** Runs a posted trace script and returns its result. */
class TraceController(private val maker: TraceMaker = TraceMaker()) {
    fun register(routes: Route) {
        routes.post("/api/trace/run") {
            val request = call.body(TraceRunRequest::class.java)
            // A null script returns early with a TraceRun holding only an error message, so make
            // is never called.
            val script = request.script
                ?: return@post call.json(TraceRun(errors = listOf("Send the trace to run.")))
            call.json(TraceRun.of(maker.make(script, request.input)))
        }
    }
}
