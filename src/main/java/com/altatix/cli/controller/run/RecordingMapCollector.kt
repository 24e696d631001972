/*
 * Forwards each recording response to the downstream collector as a "recording" message, with the
 * response under the "recording" key.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.DebugRecordingResponse
import com.altatix.websocket.Message
import kotlinx.coroutines.flow.FlowCollector

class RecordingMapCollector(
    private val downstream: FlowCollector<Message>,
    private val controller: DebugController,
) : FlowCollector<DebugRecordingResponse> {
    override suspend fun emit(value: DebugRecordingResponse) {
        // Upstream order is kept because each message is emitted before this returns.
        downstream.emit(controller.message("recording", "recording" to value))
    }
}
