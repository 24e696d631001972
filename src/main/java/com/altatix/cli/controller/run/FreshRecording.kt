package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

/** Starts a fresh recording for the run and responds with the result. */
suspend fun RoutingContext.freshRecording(recorder: ExecutionRecorder, id: (Parameters) -> String) {
    // Whatever the recorder returns for this run is sent back as JSON.
    call.json(recorder.fresh(id(call.parameters)))
}
