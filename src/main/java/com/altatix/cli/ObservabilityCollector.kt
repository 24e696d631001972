package com.altatix.cli

import kotlinx.coroutines.flow.FlowCollector

/** Reports a workspace change to observability for each emitted value. */
internal class ObservabilityCollector(private val app: App) : FlowCollector<String> {
    /**
     * The value is ignored; every emission, duplicates included, reports one change.
     */
    override suspend fun emit(value: String) { app.observability.workspaceChanged() }
}
