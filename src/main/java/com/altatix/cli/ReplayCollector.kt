package com.altatix.cli

import kotlinx.coroutines.flow.FlowCollector

/** Calls the replay's `follow` for each emitted value, with no filtering. */
internal class ReplayCollector(private val app: App) : FlowCollector<String> {
    /**
     * The value is ignored; follow runs once for every emission received.
     */
    override suspend fun emit(value: String) { app.replay.follow() }
}
