/*
 * Adapts a flow of lists into a Message flow. Collecting it collects the source, and
 * PausedMessageCollector turns each list into a "paused" message.
 */
package com.altatix.cli.controller.run

import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PausedMessageFlow(
    private val source: Flow<List<*>>,
    private val controller: DebugController,
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        source.collect(PausedMessageCollector<List<*>>(collector, controller))
    }
}
