package com.altatix.cli.controller.run

import com.altatix.client.request.RecordingStartRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.startRecording(recorder: ExecutionRecorder) {
    // The body is read as a RecordingStartRequest before the recorder starts anything.
    val request = call.body(RecordingStartRequest::class.java)
    call.json(recorder.start(request))
}
