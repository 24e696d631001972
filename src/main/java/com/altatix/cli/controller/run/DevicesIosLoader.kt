/*
 * Delegates each call to the controller's iOS devices lookup.
 */
package com.altatix.cli.controller.run

class DevicesIosLoader(private val controller: RunnerController) {
    suspend operator fun invoke() = controller.devices.ios()
}
