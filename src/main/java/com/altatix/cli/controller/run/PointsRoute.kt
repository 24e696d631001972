/*
 * Replies with the manager's points for the path id under root, passing sourceRef and service on
 * as given.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.pointsRoute(controller: ObservabilityController) {
  val params = call.request.queryParameters
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  // A missing sourceRef or service stays null rather than becoming an empty string.
  val sourceRef = params["sourceRef"]
  val service = params["service"]
  call.json(controller.manager.points(root, id, sourceRef, service))
}
