/*
 * Turns recording responses into a flow of messages, mapping each element through
 * RecordingMapCollector only while it is being collected.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.DebugRecordingResponse
import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingMapFlow(
    private val flow: Flow<DebugRecordingResponse>,
    private val controller: DebugController,
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        // Exceptions from the upstream flow or from the downstream collector propagate out of this
        // call.
        flow.collect(RecordingMapCollector(collector, controller))
    }
}
