package com.altatix.cli.controller.tool

import com.altatix.buildgraph.BuildGraphManager
import com.altatix.compiler.CompilerException
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.nio.file.Path

/**
 * Serves `GET /api/build-graph` — the build graph of the open folder, as produced by the
 * [BuildGraphManager].
 */
class BuildGraphController(
    private val graphs: BuildGraphManager,
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
) {
    /** Registers this controller's endpoints on [routes]. */
    fun register(routes: Route) {
        routes.get("/api/build-graph") {
            // With no folder open, the request ends with a CompilerException carrying 409, and no
            // graph is built.
            val folder = root() ?: throw CompilerException(409, "Open a folder to see its build graph.")
            // The file list is fetched again on every request, as is the root.
            val graph = graphs.graph(folder, files())
            call.json(graph)
        }
    }
}
