/*
 * Lets a Message collector accept draft progress responses, passing each response to the
 * controller paired with the string progress.
 */
package com.altatix.cli.controller.review

import com.altatix.client.response.DraftProgressResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class ProgressMessageCollector(
    private val collector: FlowCollector<Message>,
    private val controller: CodeReviewController,
) : FlowCollector<DraftProgressResponse> {
    override suspend fun emit(value: DraftProgressResponse) {
        // This call suspends until the downstream collector takes the message, so a slow consumer
        // slows the source.
        collector.emit(controller.message("progress", "progress" to value))
    }
}
