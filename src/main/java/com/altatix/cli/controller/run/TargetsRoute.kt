/*
 * Answers a request with the recorder's run targets, sent through the json helper.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveTargets(recorder: ExecutionRecorder) {
    call.json(recorder.runTargets())
}
