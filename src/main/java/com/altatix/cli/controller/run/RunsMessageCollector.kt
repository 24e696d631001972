/*
 * Converts each snapshot of run summaries into one JSON text message tagged "runs" and passes it
 * to the downstream collector.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.response.TestExploreSummary
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class RunsMessageCollector(private val collector: FlowCollector<Message.Text>) : FlowCollector<Map<String, TestExploreSummary>> {
    override suspend fun emit(value: Map<String, TestExploreSummary>) {
        // Only the map's values are sent, as a list in the map's iteration order; keys are
        // dropped, and an empty map yields an empty runs list.
        val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "runs", "runs" to value.values.toList()))
        collector.emit(Message.Text(bytes))
    }
}
