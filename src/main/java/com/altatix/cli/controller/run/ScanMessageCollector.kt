/*
 * Serializes each scan response inside a map tagged "scan" into JSON bytes with the shared mapper,
 * then emits those bytes downstream as one text message.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.response.TestScanResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class ScanMessageCollector(private val collector: FlowCollector<Message.Text>) : FlowCollector<TestScanResponse> {
    override suspend fun emit(value: TestScanResponse) {
        val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "scan", "scan" to value))
        collector.emit(Message.Text(bytes))
    }
}
