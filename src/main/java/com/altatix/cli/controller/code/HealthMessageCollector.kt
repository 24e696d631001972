package com.altatix.cli.controller.code

import com.altatix.client.Json
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class HealthMessageCollector<T>(
    private val collector: FlowCollector<Message.Text>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
    // A null or non-numeric value throws ClassCastException, and toLong truncates any fractional
    // part.
    val revision = (value as Number).toLong()
    val bytes = Json.mapper.writeValueAsBytes(
        mapOf("type" to "health", "revision" to revision)
    )
    collector.emit(Message.Text(bytes))
    }
}
