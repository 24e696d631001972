package com.altatix.cli

import com.altatix.client.response.ChangesResponse

import kotlinx.coroutines.flow.FlowCollector

/** Passes to the replay the changes of each batch that have no author or are authored `outside`. */
internal class ChangesCollector(private val app: App) : FlowCollector<ChangesResponse> {

    /**
     * Changes with any other author are dropped; an empty filtered list still reaches changed.
     */
    override suspend fun emit(value: ChangesResponse) {
        app.replay.changed(
            value.changes.filter { it.author == null || it.author == "outside" }
        )
    }
}
