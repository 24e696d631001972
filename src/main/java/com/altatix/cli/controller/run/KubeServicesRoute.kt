/*
 * Builds a Kubernetes trace backend from query parameters and returns, as JSON, the Services the
 * manager says it expands into.
 */
package com.altatix.cli.controller.run

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

/** List the Services a Kubernetes backend can expand into. */
internal suspend fun ObservabilityController.kubeServicesRoute(routing: RoutingContext) = with(routing.call) {
  val q = request.queryParameters
  // Ports above Int.MAX_VALUE are capped so toInt cannot wrap, so 3000000000 becomes 2147483647; a
  // missing port becomes 0.
  val backend = KubeTraceBackend(
    kind = q["kind"].orEmpty(),
    namespace = q["namespace"].orEmpty(),
    service = q["service"].orEmpty(),
    port = q.number("port")?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0,
  )
  json(
    manager.kubeServices(
      liveRoot = query("root"),
      contextName = q["context"].orEmpty(),
      profile = q["profile"]?.takeIf { it.isNotBlank() },
      backend = backend,
    ),
  )
}
