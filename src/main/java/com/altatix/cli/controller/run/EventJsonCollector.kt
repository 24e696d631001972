/*
 * Adapts a flow collector of event pages so that each page's JSON reaches the downstream collector
 * as a text message.
 */
package com.altatix.cli.controller.run

import com.altatix.tracer.recording.EventPage
import com.altatix.websocket.Message
import kotlinx.coroutines.flow.FlowCollector

internal class EventJsonCollector(private val downstream: FlowCollector<Message.Text>) : FlowCollector<EventPage> {
    override suspend fun emit(value: EventPage) = downstream.emit(Message.Text(value.json))
}
