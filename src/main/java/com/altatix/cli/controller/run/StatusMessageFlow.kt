/*
 * Turns each recording response from the upstream flow into a status text message for whoever
 * collects this flow, and nothing runs until collect is called.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.response.RecordingResponse
import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatusMessageFlow(private val upstream: Flow<RecordingResponse>) : Flow<Message.Text> {
    override suspend fun collect(collector: FlowCollector<Message.Text>) =
        upstream.collect(StatusMessageCollector(collector))

    private class StatusMessageCollector(private val downstream: FlowCollector<Message.Text>) :
        FlowCollector<RecordingResponse> {
        override suspend fun emit(value: RecordingResponse) {
            // Sends a JSON object with type "status" and the response under "recording", written
            // as bytes by the shared mapper.
            downstream.emit(Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "status", "recording" to value))))
        }
    }
}
