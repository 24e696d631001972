/*
 * Answers a request with the recorder's details for one recording, using the supplied function to
 * pull its id from the call parameters.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveRecordingDetails(
    recorder: ExecutionRecorder,
    id: (Parameters) -> String,
) {
    call.json(recorder.recording(id(call.parameters)))
}
