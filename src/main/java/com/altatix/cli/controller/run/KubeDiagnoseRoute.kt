/*
 * Reads the workload's query parameters and passes them to the manager's kube diagnosis, replying
 * with its result as JSON.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

/** Diagnose a kube workload; blank filters are passed as null. */
internal suspend fun ObservabilityController.kubeDiagnoseRoute(routing: RoutingContext) = with(routing.call) {
  val q = request.queryParameters
  // Unlike the filters, a missing context becomes an empty string rather than null.
  json(
    manager.kubeDiagnose(
      liveRoot = query("root"),
      contextName = q["context"].orEmpty(),
      profile = q["profile"]?.takeIf { it.isNotBlank() },
      namespace = q["namespace"]?.takeIf { it.isNotBlank() },
      kind = q["kind"]?.takeIf { it.isNotBlank() },
      name = q["name"]?.takeIf { it.isNotBlank() },
    ),
  )
}
