/*
 * Registers a GET route that asks the class diagram manager for a diagram of the queried path and
 * focus, replying with JSON, or with a 404 when no diagram comes back.
 */
package com.altatix.cli.controller.explain

import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Serves class diagrams for a path, optionally focused on a single class.
 */
class ClassDiagramController(private val classes: ClassDiagramManager) {
    fun register(routes: Route) {
        routes.get("/api/classes/diagram") {
            // A blank focus becomes null, so a missing diagram is then reported as no open folder
            // rather than an unindexed class.
            val focus = query(call, "focus").takeIf { it.isNotBlank() }
            val diagram = classes.diagram(query(call, "path"), focus)
                ?: throw WorkspaceException(
                    404,
                    if (focus != null) "That class is not in the index" else "No folder is open",
                )
            json(call, diagram)
        }
    }
}
