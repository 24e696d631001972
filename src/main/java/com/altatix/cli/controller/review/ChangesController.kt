/*
 * Serves three GET endpoints under /api/review, each reading query parameters, asking the change
 * manager for a result and writing it back via call.json.
 */
package com.altatix.cli.controller.review

import com.altatix.changes.ChangeManager
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** The change review API. */
class ChangesController(
    private val changes: ChangeManager,
) {
    fun register(routes: Route) {
        routes.apply {
            get("/api/review") {
                // takeIf yields null for an empty or whitespace-only value, so base= with nothing
                // after it is handled like an absent base.
                val base = call.query("base").takeIf { it.isNotBlank() }
                val head = call.query("head").takeIf { it.isNotBlank() }
                call.json(changes.review(base = base, head = head))
            }
            get("/api/review/cases") {
                val base = call.query("base").takeIf { it.isNotBlank() }
                val head = call.query("head").takeIf { it.isNotBlank() }
                call.json(changes.cases(base = base, head = head))
            }
            get("/api/review/diff") {
                // Here base, head and path reach diff even when blank; only basePath is turned
                // into null.
                call.json(
                    changes.diff(
                        base = call.query("base"),
                        head = call.query("head"),
                        path = call.query("path"),
                        basePath = call.query("basePath").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }
}
