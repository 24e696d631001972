/*
 * Turns a flow of index statuses into a flow of their root strings.
 */
package com.altatix.cli

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppRoots(
    private val source: Flow<IndexStatusResponse>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Order and duplicates pass through; each collect re-collects source.
        source.collect { status -> collector.emit(status.root) }
    }
}
