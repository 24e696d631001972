/*
 * Starts a Kubernetes capture for the root query parameter from a JSON body read with a 16384-byte
 * limit, replying with the manager's result.
 */
package com.altatix.cli.controller.run

import com.altatix.client.observability.StartKubeCapture
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

internal suspend fun ObservabilityController.startKubeCaptureRoute(routing: RoutingContext) = with(routing.call) {
  json(manager.startKube(query("root"), body<StartKubeCapture>(maxBytes = 16 * 1024)))
}
