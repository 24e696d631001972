/*
 * Wraps each run output response in an "output" message keyed "page" and forwards it to the
 * downstream collector.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.RunOutputResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class OutputMessageCollector(
    private val collector: FlowCollector<Message>,
    private val controller: RunnerController,
) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(value: RunOutputResponse) {
        // One message per response, in order.
        collector.emit(controller.message("output", "page" to value))
    }
}
