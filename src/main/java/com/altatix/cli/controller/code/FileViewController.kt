/*
 * Exposes seven POST endpoints that each decode the request body as a FileText, passing LIMIT to
 * the body reader, then hand it to the matching FileViews method and reply with the result as
 * JSON. The handlers share no state beyond the injected views and the constant.
 */
package com.altatix.cli.controller.code

import com.altatix.client.fileview.FileText
import com.altatix.codemap.fileview.FileViews
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class FileViewController(private val views: FileViews) {
    /**
     * Paths are added beneath the given Route, so any prefix that route already carries applies to
     * all seven.
     */
    fun register(routes: Route) {
        routes.post("/api/file-view/compose") {
            // Every handler has this shape: decode, call the view, serialize; only the FileViews
            // method differs.
            call.json(views.compose(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/config") {
            call.json(views.config(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/dependencies") {
            call.json(views.dependencies(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/dockerfile") {
            call.json(views.dockerfile(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/makefile") {
            call.json(views.makefile(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/nginx") {
            call.json(views.nginx(body(call, FileText::class.java, LIMIT)))
        }
        routes.post("/api/file-view/gitignore") {
            call.json(views.gitignore(body(call, FileText::class.java, LIMIT)))
        }
    }

    private companion object {
        // Largest request body accepted for a file view, in bytes.
        const val LIMIT = 5_000_000
    }
}
