/*
 * Forwards the query's connection and region to the manager's X-Ray service lookup, replying as
 * JSON.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

/** List X-Ray service names for a connection and region. */
internal suspend fun ObservabilityController.xRayServicesRoute(routing: RoutingContext) = with(routing.call) {
  val q = request.queryParameters
  // Missing connection or region values are sent as empty strings, not null.
  json(
    manager.xrayServices(
      liveRoot = query("root"),
      connectionName = q["connection"].orEmpty(),
      region = q["region"].orEmpty(),
    ),
  )
}
