package com.altatix.cli.controller.review

import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps each upstream element to a [Message] through [MappedMessageCollector]. */
class MappedMessageFlow(
    private val upstream: Flow<Message>,
    private val controller: CodeReviewController
) : Flow<Message> {
    /**
     * Each collect call re-collects upstream through a fresh MappedMessageCollector, so separate
     * collections share no collector state.
     */
    override suspend fun collect(collector: FlowCollector<Message>) {
        upstream.collect(MappedMessageCollector(collector, controller))
    }
}
