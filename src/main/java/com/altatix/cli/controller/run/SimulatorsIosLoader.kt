/*
 * Delegates each call to the controller's iOS simulators lookup.
 */
package com.altatix.cli.controller.run

class SimulatorsIosLoader(private val controller: RunnerController) {
    suspend operator fun invoke() = controller.simulators.ios()
}
