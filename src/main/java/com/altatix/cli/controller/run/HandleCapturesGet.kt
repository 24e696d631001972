/*
 * Returns, as JSON, whatever the manager reports for captures under the "root" value read through
 * query.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

internal suspend fun ObservabilityController.handleCapturesGet(context: RoutingContext) {
    context.call.json(manager.captures(query(context.call, "root")))
}
