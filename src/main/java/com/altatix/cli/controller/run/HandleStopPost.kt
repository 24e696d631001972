/*
 * Asks the manager to stop for the id path parameter under the "root" value, and returns the
 * manager's result as JSON.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

internal suspend fun ObservabilityController.handleStopPost(context: RoutingContext) {
    context.call.json(
        manager.stop(
            query(context.call, "root"),
            context.call.parameters["id"].orEmpty(),
        ),
    )
}
