/*
 * Replies with the manager's timeline for the path id under root, split into a requested number of
 * buckets.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.timelineRoute(controller: ObservabilityController) {
  val params = call.request.queryParameters
  val root = call.query("root")
  val id = call.parameters["id"].orEmpty()
  val sourceRef = params["sourceRef"]
  val service = params["service"]
  // Capping at Int.MAX_VALUE before toInt keeps a value such as 5000000000 from wrapping to
  // 705032704.
  val requestedBuckets = params.number("buckets")?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
  // Without a buckets value, 60 buckets are used.
  val buckets = requestedBuckets ?: 60
  call.json(controller.manager.timeline(root, id, sourceRef, service, buckets))
}
