/*
 * Runs the device and simulator loaders concurrently and returns both results as a list, devices
 * first.
 */
package com.altatix.cli.controller.run

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class IosRunDeviceLoader(private val controller: RunnerController) {
    /**
     * A failure in either cancels the other.
     */
    suspend operator fun invoke() = coroutineScope {
        awaitAll(
            async { DevicesIosLoader(controller).invoke() },
            async { SimulatorsIosLoader(controller).invoke() },
        )
    }
}
