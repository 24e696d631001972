/*
 * Responds with one source of a recording, found by the recording id, the connection and an
 * integer source number taken from the route parameters.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.tracer.TracerException
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

internal class SourceHandler(
    private val recorder: ExecutionRecorder,
    private val id: Parameters.() -> String
) {
    suspend fun RoutingContext.handle() {
        // An absent or non-numeric source, such as "abc", throws a 400 TracerException before the
        // recorder is asked.
        val source = call.parameters["source"]?.toIntOrNull() ?: throw TracerException(400, "Not a source.")
        call.json(recorder.source(call.parameters.id(), call.parameters["connection"] ?: "", source))
    }
}
