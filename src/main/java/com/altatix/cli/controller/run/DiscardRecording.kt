package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

/** Discards the run's recording and responds with the remaining recordings. */
suspend fun RoutingContext.discardRecording(recorder: ExecutionRecorder, id: (Parameters) -> String) {
    recorder.discard(id(call.parameters))
    // This reads the recordings after the discard, so the response reflects its effect.
    call.json(recorder.list())
}
