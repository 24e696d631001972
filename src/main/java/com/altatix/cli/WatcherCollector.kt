package com.altatix.cli

import kotlinx.coroutines.flow.FlowCollector

/** Calls the watcher's `follow` for each emitted value. */
internal class WatcherCollector(private val app: App) : FlowCollector<String> {
    /**
     * The value is ignored; follow runs once per emission, duplicates included.
     */
    override suspend fun emit(value: String) { app.watcher.follow() }
}
