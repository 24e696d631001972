/*
 * Presents an untyped source flow as a flow of text messages by wrapping each downstream collector
 * in a MappedMessageCollector.
 */
package com.altatix.cli.controller.run

import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedMessageFlow(
    private val source: Flow<Any?>
) : Flow<Message.Text> {

    override suspend fun collect(collector: FlowCollector<Message.Text>) {
        // Each collect call starts a new collection of the source.
        source.collect(MappedMessageCollector(collector))
    }
}
