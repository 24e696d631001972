/*
 * Maps a flow of lists to messages lazily: collecting this flow collects the upstream through
 * SessionsMapCollector, one message per list.
 */
package com.altatix.cli.controller.run

import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionsMapFlow(
    private val flow: Flow<List<*>>,
    private val controller: DebugController,
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        flow.collect(SessionsMapCollector(collector, controller))
    }
}
