/*
 * Replies with the manager's services for the path id under root, passing the after query value
 * through.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.servicesRoute(controller: ObservabilityController) {
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  // after stays null when the query parameter is absent.
  val after = call.request.queryParameters["after"]
  call.json(controller.manager.services(root, id, after))
}
