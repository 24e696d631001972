/*
 * Deletes the entry named by the path id within the root query value.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.forgetRoute(controller: ObservabilityController) {
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  controller.manager.delete(root, id)
  // Replies with an empty JSON object after the delete call returns.
  call.json(emptyMap<String, Any>())
}
