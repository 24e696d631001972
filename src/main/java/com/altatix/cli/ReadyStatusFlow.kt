package com.altatix.cli

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Narrows a status stream to the statuses whose state is `ready`, using [ReadyStatusCollector]. */
class ReadyStatusFlow(private val source: Flow<IndexStatusResponse>) : Flow<IndexStatusResponse> {

    /**
     * Each collect call collects the source anew through a fresh wrapper; nothing is cached.
     */
    override suspend fun collect(collector: FlowCollector<IndexStatusResponse>) =
        source.collect(ReadyStatusCollector(collector))
}
