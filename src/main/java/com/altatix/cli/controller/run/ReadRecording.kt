package com.altatix.cli.controller.run

import com.altatix.http.bytes
import com.altatix.tracer.recording.ExecutionRecorder
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext
import kotlin.ranges.coerceIn
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

/** Reads a page of the run's recorded events from byte offset `from`, at most `bytes` long (default 256 KiB, capped at 1 MiB). */
suspend fun RoutingContext.readRecording(recorder: ExecutionRecorder, id: (Parameters) -> String) {
    val params = call.request.queryParameters
    // A missing or non-numeric offset starts reading from byte 0.
    val from = params["from"]?.toLongOrNull() ?: 0L
    // Out-of-range sizes are clamped: bytes=0 gives 1, and bytes=5000000 gives 1048576.
    val cap = (params["bytes"]?.toIntOrNull() ?: (256 * 1024)).coerceIn(1, 1024 * 1024)
    call.bytes(200, "application/json; charset=utf-8", recorder.read(id(call.parameters), from, cap).json)
}
