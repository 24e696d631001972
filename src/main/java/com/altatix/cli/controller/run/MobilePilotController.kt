/*
 * Registers one POST route that starts a mobile flow run in the open workspace and sends the
 * result back as JSON.
 */
package com.altatix.cli.controller.run

import com.altatix.client.request.MobileFlowRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.mobilepilot.MobilePilot
import com.altatix.runner.RunnerException
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * Starts mobile flow runs in the currently open workspace.
 */
class MobilePilotController(private val pilot: MobilePilot, private val root: () -> Path?) {

    fun register(routes: Route) {
        routes.post("/api/mobilepilot/runs") {
            // Read on each request; with no open folder it fails with 409 before the request body
            // is parsed.
            val workspace = root()
                ?: throw RunnerException(409, "Open a folder to run a mobile flow.")
            val request = call.body(MobileFlowRequest::class.java)
            json(call, pilot.start(workspace, request.flow, request.device))
        }
    }
}
