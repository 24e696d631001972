/*
 * Exposes a flow of run-summary maps as a flow of text messages: every collect call collects the
 * source through a new RunsMessageCollector.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.TestExploreSummary
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunsMessageFlow(private val source: Flow<Map<String, TestExploreSummary>>) : Flow<Message.Text> {
    override suspend fun collect(collector: FlowCollector<Message.Text>) {
        source.collect(RunsMessageCollector(collector))
    }
}
