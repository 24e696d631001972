package com.altatix.cli.controller.run

import com.altatix.client.request.RecordingProducerRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

/** Enrolls the run's recording under the producer named in the request body. */
suspend fun RoutingContext.enrollRecording(
    recorder: ExecutionRecorder,
    id: (Parameters) -> String,
) {
    val runId = id(call.parameters)
    // The id is read from path parameters and the producer from the JSON body. A body without a
    // producer field fails here, before the recorder is called.
    val request = call.body(RecordingProducerRequest::class.java)
    call.json(recorder.enroll(runId, request.producer))
}
