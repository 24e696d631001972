package com.altatix.cli.controller.review

import com.altatix.findbugs.target.LocalTargets
import com.altatix.http.json
import io.ktor.server.routing.RoutingContext

/** Responds with the local devices as JSON. */
class DevicesRoute {
  /**
   * Each request calls LocalTargets.devices() again, since this class keeps no state.
   */
  suspend operator fun invoke(context: RoutingContext) = context.call.json(LocalTargets.devices())
}
