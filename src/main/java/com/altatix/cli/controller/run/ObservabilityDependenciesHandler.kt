package com.altatix.cli.controller.run

import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.RoutingContext

/** `GET` handler that answers with the dependencies for the given root and id as JSON. */
internal class ObservabilityDependenciesHandler(
    private val controller: ObservabilityController,
) {
    suspend fun handle(context: RoutingContext) {
        // Missing path values become empty strings through orEmpty, so the manager never receives
        // a null id.
        context.call.json(
            controller.manager.dependencies(
                root = query(context.call, "root"),
                id = context.call.parameters["id"].orEmpty(),
            ),
        )
    }
}
