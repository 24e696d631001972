package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

/** Answers what a producer needs in its environment to join the run's recording. */
suspend fun RoutingContext.enrollRecording(
    recorder: ExecutionRecorder,
    id: (Parameters) -> String,
) {
    val runId = id(call.parameters)
    // The id is read from path parameters.
    call.json(recorder.producer(runId))
}
