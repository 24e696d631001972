package com.altatix.cli.controller.tool

import com.altatix.cli.preview.ReactPreviewCompiler
import com.altatix.cli.preview.ReactPreviewInput
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/** Controller for the React preview bundling endpoint. */
class ReactPreviewController(private val previews: ReactPreviewCompiler) {
    /** Registers the React preview bundling route under the given routing branch. */
    fun register(routes: Route) {
        routes.post("/api/file-view/react") {
            // The body is read with a cap of 8 * 1024 * 1024 = 8,388,608 bytes.
            val input = call.body<ReactPreviewInput>(maxBytes = MAX_REQUEST_BYTES)
            // The bundling result is returned as the JSON response without further processing.
            call.json(previews.bundle(input))
        }
    }

    private companion object {
        // Maximum accepted request body size for a preview bundling request.
        private const val MAX_REQUEST_BYTES = 8 * 1024 * 1024
    }
}
