/*
 * Passes root, the path id and the sourceRef and service query values to the manager and returns
 * its operations as JSON.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.operationsRoute(controller: ObservabilityController) {
  val params = call.request.queryParameters
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  // An absent sourceRef or service becomes an empty string here, while the points route passes
  // null.
  val sourceRef = params["sourceRef"].orEmpty()
  val service = params["service"].orEmpty()
  call.json(controller.manager.operations(root, id, sourceRef, service))
}
