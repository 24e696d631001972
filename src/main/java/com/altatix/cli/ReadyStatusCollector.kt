package com.altatix.cli

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.FlowCollector

/** Passes downstream only statuses whose state is `ready` (see [ReadyStatusFlow]). */
class ReadyStatusCollector(
    private val downstream: FlowCollector<IndexStatusResponse>,
) : FlowCollector<IndexStatusResponse> {
    /**
     * Only the exact string "ready" passes; every other state, including other casings, is
     * dropped.
     */
    override suspend fun emit(value: IndexStatusResponse) {
        if (value.state == "ready") downstream.emit(value)
    }
}
