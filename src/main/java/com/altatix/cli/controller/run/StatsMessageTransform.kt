/*
 * Emits a run stats snapshot as a "stats" message and returns whether the run is still going, so
 * the final ended snapshot is still emitted.
 */
package com.altatix.cli.controller.run

import com.altatix.client.response.RunStats
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class StatsMessageTransform(private val controller: RunnerController) {
    suspend operator fun invoke(
        collector: FlowCollector<Message>,
        stats: RunStats,
    ) = run {
        collector.emit(controller.message("stats", "stats" to stats))
        // Keep collecting until the run has ended
        !stats.ended
    }
}
