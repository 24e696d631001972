/*
 * Lets a Message collector accept numeric values, building each message through the controller
 * with the string week.
 */
package com.altatix.cli.controller.review

import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class WeekMessageCollector(
    private val collector: FlowCollector<Message>,
    private val controller: CodeReviewController,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // toLong truncates fractional values, so a Double 3.7 is sent as revision 3.
        collector.emit(controller.message("week", "revision" to value.toLong()))
    }
}
