package com.altatix.cli

import com.altatix.client.response.AgentResponse

import kotlinx.coroutines.flow.FlowCollector

/** Tells the replay that the drivers changed whenever a fresh drivers list arrives. */
class DriversChangedCollector(private val app: App) :
    FlowCollector<List<AgentResponse>> {
    /**
     * The list itself is ignored, so even an empty or unchanged list triggers driversChanged.
     */
    override suspend fun emit(value: List<AgentResponse>) {
        app.replay.driversChanged()
    }
}
