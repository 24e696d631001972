package com.altatix.cli

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.FlowCollector

/** Reads each emitted status's [IndexStatusResponse.root] and passes it downstream (see [RootFlow]). */
class RootCollector(private val downstream: FlowCollector<String>) : FlowCollector<IndexStatusResponse> {
    /**
     * Every root passes unchanged, empty ones included; WarmCollector is what skips empty roots.
     */
    override suspend fun emit(value: IndexStatusResponse) = downstream.emit(value.root)
}
