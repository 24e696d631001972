package com.altatix.cli.controller.review

import com.altatix.http.json
import com.altatix.http.query
import com.altatix.projector.Projector
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Serves the projector's summary of the diff between the `base` and `head` query refs.
 */
class ProjectorController(
    private val projector: Projector,
) {
    fun register(routes: Route) {
        // Both refs are read from the query and handed to the projector unchanged here.
        routes.get("/api/projector/summary") {
            call.json(projector.summary(call.query("base"), call.query("head")))
        }
    }
}
