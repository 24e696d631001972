/*
 * Returns, as JSON, the spans the manager gives for the "root" value, the id and trace path
 * parameters and an optional "after" query parameter.
 */
package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

internal suspend fun ObservabilityController.handleSpansGet(context: RoutingContext) {
    context.call.json(
        manager.spans(
            query(context.call, "root"),
            context.call.parameters["id"].orEmpty(),
            context.call.parameters["trace"].orEmpty(),
            context.call.request.queryParameters["after"],
        ),
    )
}
