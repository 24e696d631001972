/*
 * Presents a Long flow as a flow of health text messages.
 */
package com.altatix.cli.controller.code

import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HealthMessageFlow(
    private val source: Flow<Long>,
) : Flow<Message.Text> {
    override suspend fun collect(collector: FlowCollector<Message.Text>) {
    // Nothing runs until collect is called, and each call collects the source again.
    source.collect(HealthMessageCollector(collector = collector))
    }
}
