/*
 * Starts the app lookup and the device lookup as concurrent children of the caller's scope, then
 * waits for both and returns one map of origins, apps and devices.
 */
package com.altatix.cli.controller.review

import com.altatix.findbugs.target.LocalTargets
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches the local apps, their origins and the connected devices concurrently. */
internal class OverviewBlock(
    private val controller: FindBugsController,
    private val routing: RoutingContext,
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<String, List<Any>> {
        val web = scope.async { controller.apps(routing.call) }
        val devices = scope.async { LocalTargets.devices() }
        // The apps lookup runs once even though it is awaited twice. The origins list holds each
        // app's url in app order. An exception from either lookup is rethrown by its await.
        return mapOf("origins" to web.await().map { it.url }, "apps" to web.await(), "devices" to devices.await())
    }
}
