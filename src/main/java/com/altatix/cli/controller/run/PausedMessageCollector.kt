/*
 * Wraps each collected value of any type as a DebugController "paused" message and forwards it to
 * a Message collector.
 */
package com.altatix.cli.controller.run

import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class PausedMessageCollector<T>(
    private val collector: FlowCollector<Message>,
    private val controller: DebugController,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(controller.message("paused", "paused" to value))
    }
}
