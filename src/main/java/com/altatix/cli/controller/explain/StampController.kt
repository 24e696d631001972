/*
 * Serves /api/stamps: GET hands the scene query value to the manager's lookup, POST decodes a
 * StampRequest for its award, and both reply as JSON.
 */
package com.altatix.cli.controller.explain

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.stamp.StampManager
import com.altatix.stamp.StampRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** The stamp bundle (GET) and award (POST). */
class StampController(private val stamps: StampManager) {
    /**
     * The routes exist only after this is called on a Route.
     */
    fun register(routes: Route) {
        routes.get("/api/stamps") {
            call.json(stamps.of(call.query("scene")))
        }
        routes.post("/api/stamps") {
            call.json(stamps.earn(call.body(StampRequest::class.java, 4000)))
        }
    }
}
