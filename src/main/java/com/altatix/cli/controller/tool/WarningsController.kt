/*
 * Maps HTTP routes and two sockets onto a WarningSweep. Each route resolves the open folder first,
 * so a call fails with a 409 SweepException when no folder is open. Request bodies and query
 * parameters are decoded and handed to the sweep, and its result is written back as JSON. The
 * sockets turn the sweep's flow and the injected found-builds flow into tagged JSON text messages,
 * both under one outbox policy.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.Json
import com.altatix.client.request.SweepFixRequest
import com.altatix.client.request.SweepOpenRequest
import com.altatix.client.request.SweepUndoRequest
import com.altatix.client.response.BuildFoundResponse
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.warnings.SweepException
import com.altatix.warnings.WarningSweep
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.Socket
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.nio.file.Path

// Routes for the warnings sweep of the open folder: show the current sweep, open a new
// one, apply fixes, stop, undo a fixed file, show one file's fix, list the history and
// reopen a kept sweep, plus sockets that stream sweep changes and found builds.
class WarningsController(
    private val sweep: WarningSweep,
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
    // Found builds, mirrored to clients over /api/warnings/found.
    private val found: Flow<List<BuildFoundResponse>>,
) {
    fun register(routes: Route) {
        routes.get("/api/warnings") { call.json(sweep.current(folder())) }

        routes.post("/api/warnings/open") {
            val body = call.body<SweepOpenRequest>()
            // Arguments are evaluated left to right, so a missing folder throws before the file
            // list is fetched.
            call.json(sweep.open(folder(), files(), body.scope, body.scan, body.units))
        }

        routes.post("/api/warnings/fix") {
            call.json(sweep.fix(folder(), files(), call.body<SweepFixRequest>().warnings))
        }

        routes.post("/api/warnings/stop") { call.json(sweep.stop(folder())) }

        routes.post("/api/warnings/undo") {
            call.json(sweep.undo(folder(), call.body<SweepUndoRequest>().path))
        }

        routes.get("/api/warnings/fix") {
            // An absent or blank path is rejected with 400 before the folder is checked.
            val path = call.parameters["path"].takeUnless { it.isNullOrBlank() }
                ?: throw SweepException(400, "Say which file's fix to show.")
            // A blank or missing sweep parameter is passed as null.
            call.json(sweep.shown(folder(), path, call.parameters["sweep"].takeUnless { it.isNullOrBlank() }))
        }

        routes.get("/api/warnings/history") { call.json(sweep.history(folder())) }

        routes.get("/api/warnings/sweep") {
            val id = call.parameters["id"].takeUnless { it.isNullOrBlank() }
                ?: throw SweepException(400, "Say which sweep to show.")
            call.json(sweep.kept(folder(), id))
        }

        routes.socket("/api/warnings/watch", WATCH) {
            // Each list becomes {"type":"sweeps","sweeps":[...]}, and the type tag lets a client
            // tell these messages from the found ones.
            forward(sweep.sweeps.map {
                Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "sweeps", "sweeps" to it)))
            })
            // Keeps the handler suspended until the socket closes.
            awaitClose()
        }

        routes.socket("/api/warnings/found", WATCH) {
            forward(found.map {
                Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "found", "found" to it)))
            })
            awaitClose()
        }
    }

    /**
     * Shared by every route, so all of them report the same 409 when no folder is open.
     */
    private fun folder(): Path = root() ?: throw SweepException(409, "Open a folder to sweep its warnings.")

    private companion object {
        // When the outbox overflows, the oldest messages are dropped. Each message carries a whole
        // list, so the latest state still arrives.
        val WATCH = OutboxPolicy(16, 16 * 1024 * 1024, Overflow.DROP_OLDEST)
    }
}
