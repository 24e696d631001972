/*
 * Builds a TraceQuery from the query string and replies with the manager's traces for the path id
 * under root.
 */
package com.altatix.cli.controller.run

import com.altatix.client.observability.TraceQuery
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.tracesRoute(controller: ObservabilityController) {
  val params = call.request.queryParameters
  // Absent parameters stay null, and the errors parameter is read into hasError.
  val query =
    TraceQuery(
      after = params["after"],
      sourceRef = params["sourceRef"],
      service = params["service"],
      fromNs = params.number("fromNs"),
      toNs = params.number("toNs"),
      minDurationNs = params.number("minDurationNs"),
      hasError = params["errors"] == "true",
    )
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  call.json(controller.manager.traces(root, id, query))
}
