/*
 * Presents a flow of draft progress responses as a flow of messages, converting each response as
 * it arrives.
 */
package com.altatix.cli.controller.review

import com.altatix.client.response.DraftProgressResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressMessageFlow(
    private val flow: Flow<DraftProgressResponse>,
    private val controller: CodeReviewController,
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        // Nothing runs until collect is called, and each call collects the source flow again and
        // suspends until it completes or fails.
        flow.collect(
            ProgressMessageCollector(
                collector = collector,
                controller = controller,
            )
        )
    }
}
