/*
 * Exposes RefactorManager over HTTP: each route reads a JSON body or a path id, calls one manager
 * method, and returns its result through call.json.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.refactor.RefactorManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class RefactorController(private val refactor: RefactorManager) {

    fun register(routes: Route) {
        routes.post("/api/refactor/rename/prepare") {
            // Only this route passes FILE to call.body; the rename, replace and search routes pass
            // the larger BUFFERS.
            call.json(refactor.prepareRename(call.body(PrepareRenameRequest::class.java, FILE)))
        }
        routes.post("/api/refactor/rename") {
            call.json(refactor.rename(call.body(RenameRequest::class.java, BUFFERS)))
        }
        routes.post("/api/refactor/replace") {
            call.json(refactor.replace(call.body(ReplaceRequest::class.java, BUFFERS)))
        }
        routes.post("/api/search/text") {
            call.json(refactor.findText(call.body(FindTextRequest::class.java, BUFFERS)))
        }
        routes.get("/api/refactor/plans/{id}") {
            // orEmpty gives the manager a non-null string even if the id parameter is absent.
            call.json(refactor.plan(call.parameters["id"].orEmpty()))
        }
        routes.post("/api/refactor/plans/{id}/apply") {
            // This body is read without the second argument that the other POST bodies get.
            call.json(refactor.apply(call.parameters["id"].orEmpty(), call.body(ApplyPlanRequest::class.java)))
        }
        routes.post("/api/refactor/sets/{id}/undo") {
            call.json(refactor.undo(call.parameters["id"].orEmpty()))
        }
    }

    private companion object {
        /**
         * Both are passed as the second argument of call.body, with BUFFERS more than five times
         * FILE.
         */
        const val FILE = 6_000_000
        const val BUFFERS = 32_000_000
    }
}
