/*
 * Presents run output responses as a message flow: each collect call collects the source flow
 * again and passes every item through OutputMessageCollector.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.RunOutputResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OutputMessageFlow(
    private val flow: Flow<RunOutputResponse>,
    private val controller: RunnerController,
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) =
        flow.collect(OutputMessageCollector(collector, controller))
}
