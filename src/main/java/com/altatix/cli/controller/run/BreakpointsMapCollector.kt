/*
 * Wraps each received list in a "breakpoints" message, under the "breakpoints" key, and passes it
 * to the downstream collector.
 */
package com.altatix.cli.controller.run

import com.altatix.websocket.Message
import kotlinx.coroutines.flow.FlowCollector

class BreakpointsMapCollector(
    private val downstream: FlowCollector<Message>,
    private val controller: DebugController,
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // Emitting suspends until the downstream collector has handled the message, so upstream
        // order is kept.
        downstream.emit(controller.message("breakpoints", "breakpoints" to value))
    }
}
