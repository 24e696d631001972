/*
 * Wraps a flow of numbers as a flow of messages without operators: collection is handed to
 * WeekMessageCollector, together with the downstream collector and the controller, so what each
 * number emits is decided there.
 */
package com.altatix.cli.controller.review

import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps each upstream week revision to a [Message] through [WeekMessageCollector]. */
class WeekMessageFlow(
    private val upstream: Flow<Number>,
    private val controller: CodeReviewController
) : Flow<Message> {
    /**
     * Each collect call re-collects upstream through a fresh WeekMessageCollector, so separate
     * collections share no collector state.
     */
    override suspend fun collect(collector: FlowCollector<Message>) {
        upstream.collect(WeekMessageCollector(collector, controller))
    }
}
