package com.altatix.cli.controller.run

import com.altatix.tracer.recording.ExecutionRecorder
import com.altatix.websocket.Socket
import com.altatix.websocket.forward

import io.ktor.http.Parameters
import io.ktor.websocket.CloseReason

/**
 * Streams status and events for one recording. When the recording is not known to the
 * recorder, closes the socket with a reason instead.
 */
internal suspend fun Socket.serveRecording(
    id: (Parameters) -> String,
    recorder: ExecutionRecorder,
) {
    val recording = id(call.parameters)
    // A missing or non-numeric from falls back to 0.
    val from = call.request.queryParameters["from"]?.toLongOrNull() ?: 0L
    // Only whether the lookup throws matters; the result is discarded, so any exception counts as
    // unknown.
    val known = runCatching { recorder.recording(recording) }.isSuccess

    if (!known) {
        close(CloseReason.Codes.NORMAL, "That recording is gone.")
        return
    }
    val status = forward(StatusMessageFlow(recorder.status(recording)))
    val events = forward(EventsFlow(recorder.follow(recording, from)))
    // Waits for both forwards to end before closing, so the socket stays open while either still
    // streams.
    status.join()
    events.join()
    close(CloseReason.Codes.NORMAL, "That recording is gone.")
}
