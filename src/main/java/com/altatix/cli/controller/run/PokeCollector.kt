/*
 * Turns every element of a flow into a poke of the controller's processes, ignoring the element's
 * value.
 */
package com.altatix.cli.controller.run

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PokeCollector(
    private val pokes: Flow<*>,
    private val controller: TracerController
) {
    /**
     * Suspends until the pokes flow ends or the caller is cancelled.
     */
    suspend fun run() = pokes.collect(Collector(controller))

    private class Collector(private val controller: TracerController) : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            controller.processes.poke()
        }
    }
}
