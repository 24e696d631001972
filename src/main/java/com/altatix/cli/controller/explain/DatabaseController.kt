/*
 * Exposes four HTTP routes that delegate to the injected DatabaseManager and reply with JSON. The
 * roots and root-for routes pass the manager's answer straight through. The migration and diagram
 * routes turn a null answer into a 404 WorkspaceException. The routes exist only once register has
 * been called on a Route.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.migration.MigrationText
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Database-schema routes: the known schema roots, the root holding a file,
 * a migration file's picture, and the diagram of one SQL schema.
 */
class DatabaseController(
    private val database: DatabaseManager
) {
    fun register(routes: Route) {
        routes.get("/api/database/roots") {
            call.json(database.roots())
        }

        routes.get("/api/database/root-for") {
            val root = database.rootFor(call.query("file"))
            // Wrapping the result in a one-key map makes the reply an object under "root" whatever
            // rootFor returns.
            call.json(mapOf("root" to root))
        }

        routes.post("/api/database/migration") {
            val request = call.body(MigrationText::class.java, 20_000_000)

            val picture = database.migration(request.path, request.text)
                ?: throw WorkspaceException(404, "No SQL schema holds that file")

            call.json(picture)
        }

        routes.get("/api/database/diagram") {
            // The root query value goes to diagram unchanged, so the 404 covers any directory the
            // manager does not recognise as holding a schema.
            val root = call.query("root")
            val diagram = database.diagram(root)
                ?: throw WorkspaceException(404, "No SQL schema at that directory")

            call.json(diagram)
        }
    }
}
