package com.altatix.cli.controller.run

import com.altatix.http.json
import io.ktor.server.routing.RoutingContext

/** `GET` handler that answers with one span, picked by id, trace and span, as JSON. */
internal class ObservabilitySpanHandler(
    private val controller: ObservabilityController,
) {
    suspend fun handle(context: RoutingContext) {
        // Path values id, trace and span fall back to empty strings.
        context.call.json(
            controller.manager.span(
                id = context.call.parameters["id"].orEmpty(),
                trace = context.call.parameters["trace"].orEmpty(),
                span = context.call.parameters["span"].orEmpty(),
            ),
        )
    }
}
