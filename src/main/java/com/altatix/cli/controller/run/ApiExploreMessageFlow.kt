/*
 * Presents a flow of API-explore responses as a flow of text messages: each collect call collects
 * the source through a new ApiExploreMessageCollector, converting items as they arrive.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.TestApiExploreResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiExploreMessageFlow(private val source: Flow<TestApiExploreResponse>) : Flow<Message.Text> {
    override suspend fun collect(collector: FlowCollector<Message.Text>) {
        source.collect(ApiExploreMessageCollector(collector))
    }
}
