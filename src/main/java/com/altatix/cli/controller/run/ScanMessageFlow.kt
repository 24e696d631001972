/*
 * Wraps a flow of scan responses so that collecting it collects the source through a new
 * ScanMessageCollector, yielding text messages.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.TestScanResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScanMessageFlow(private val source: Flow<TestScanResponse>) : Flow<Message.Text> {
    override suspend fun collect(collector: FlowCollector<Message.Text>) {
        source.collect(ScanMessageCollector(collector))
    }
}
