/*
 * Adapts a flow of event pages into websocket text messages, doing nothing until the flow is
 * collected.
 */
package com.altatix.cli.controller.run

import com.altatix.tracer.recording.EventPage
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EventsFlow(
    private val source: Flow<EventPage>,
) : Flow<Message.Text> {

    override suspend fun collect(collector: FlowCollector<Message.Text>) {
        // Each page passes through an EventJsonCollector that wraps the downstream collector.
        source.collect(EventJsonCollector(collector))
    }
}
