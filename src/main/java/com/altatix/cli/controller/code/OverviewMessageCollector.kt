/*
 * Turns each Long revision into an overview-typed JSON text message and forwards it to the wrapped
 * collector.
 */
package com.altatix.cli.controller.code

import com.altatix.client.Json
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class OverviewMessageCollector(
    private val collector: FlowCollector<Message.Text>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
    // For value 3 the payload is {"type":"overview","revision":3}.
    val bytes = Json.mapper.writeValueAsBytes(
        mapOf("type" to "overview", "revision" to value)
    )
    collector.emit(Message.Text(bytes))
    }
}
