/*
 * Turns each API-explore response into a JSON text message and passes it downstream, one message
 * per response, in arrival order.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class ApiExploreMessageCollector(private val collector: FlowCollector<Message.Text>) : FlowCollector<TestApiExploreResponse> {
    override suspend fun emit(value: TestApiExploreResponse) {
        // The "type" key marks this envelope apart from the "scan" and "runs" messages built the
        // same way.
        val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "api-explore", "explore" to value))
        collector.emit(Message.Text(bytes))
    }
}
