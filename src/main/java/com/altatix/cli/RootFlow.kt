/*
 * Turns a status flow into a flow of root strings by wrapping each collector in a RootCollector.
 */
package com.altatix.cli

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a status stream to its [IndexStatusResponse.root]. */
class RootFlow(private val source: Flow<IndexStatusResponse>) : Flow<String> {

    /**
     * Each call builds its own wrapper, so separate collections share no state.
     */
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(RootCollector(collector))
}
