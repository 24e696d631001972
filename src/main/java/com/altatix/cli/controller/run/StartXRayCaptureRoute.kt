/*
 * Starts an X-Ray capture for the root query parameter from a JSON body read with a 16384-byte
 * limit, replying with the manager's result.
 */
package com.altatix.cli.controller.run

import com.altatix.client.observability.StartXrayCapture
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

internal suspend fun ObservabilityController.startXRayCaptureRoute(routing: RoutingContext) = with(routing.call) {
  json(manager.startXray(query("root"), body<StartXrayCapture>(maxBytes = 16 * 1024)))
}
