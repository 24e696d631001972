package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

/** Stops the run's recording and responds with the result. */
suspend fun RoutingContext.stopRecording(recorder: ExecutionRecorder, id: (Parameters) -> String) {
    // The run id is taken from the route's path parameters through the supplied extractor.
    call.json(recorder.stop(id(call.parameters)))
}
