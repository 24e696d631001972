package com.altatix.cli.controller.run

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.startRecording(recorder: ExecutionRecorder) {
    // The body is read as a StartRecordingRequest before the recorder starts anything.
    val request = call.body(StartRecordingRequest::class.java)
    call.json(recorder.start(request.branches, request.runTargets, listOf(request.attach), request.trace, request.timeoutMs, generalWarnings(request.attach, request.trace)))
}
