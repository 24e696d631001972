/*
 * Responds to a routed call by passing the recorder's list of recordings to call.json.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.server.routing.RoutingContext

internal class RecordingsHandler(private val recorder: ExecutionRecorder) {
    suspend fun RoutingContext.handle() = call.json(recorder.list())
}
