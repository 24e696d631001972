/*
 * Maps each HTTP route under /api/code onto one CodeWriter or AgentWatcher call and sends the
 * result back as JSON. Requests are read into typed request classes, except pictures, which are
 * read as a raw JSON tree. The controller keeps no state of its own between calls.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.DeleteFileRequest
import com.altatix.client.request.SaveFileRequest
import com.altatix.client.request.UndoEditRequest
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.workspace.watch.AgentWatcher
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import tools.jackson.databind.JsonNode
import java.util.Base64

/** HTTP routes that pass file reads, saves, deletes, pictures and edit history through to the [CodeWriter]. */
class CodeWriterController(
    private val writer: CodeWriter,
    private val agents: AgentWatcher,
) {
    /**
     * Attaches all eight routes to the given Route.
     */
    fun register(routes: Route) {
        routes.get("/api/code/file") {
            call.json(writer.read(call.query("path")))
        }
        routes.post("/api/code/save") {
            val request = call.body<SaveFileRequest>()
            // The client's version is passed to the writer along with the text.
            call.json(writer.save(request.path, request.text, request.version))
        }
        // The image sent as a base64 string wrapped in JSON
        routes.post("/api/code/picture") {
            val request: JsonNode = call.body(15_000_000)
            // A missing path field becomes an empty string here rather than an error.
            val relativePath = request["path"]?.asString() ?: ""
            val bytes = try {
                Base64.getDecoder().decode(request["base64"]?.asString() ?: "")
            } catch (error: Throwable) {
                // Any failure while decoding becomes a CodeWriterException with status 422, so the
                // client gets this fixed message instead of the decoder's own error.
                throw CodeWriterException(422, "The picture is not base64.")
            }
            call.json(mapOf("path" to writer.createPicture(relativePath, bytes)))
        }
        routes.post("/api/code/delete") {
            val request = call.body<DeleteFileRequest>()
            call.json(writer.delete(request.path, request.version))
        }
        routes.post("/api/code/undo") {
            val request = call.body<UndoEditRequest>()
            call.json(writer.undo(request.id))
        }
        routes.get("/api/code/edit") {
            call.json(writer.detail(call.query("id")))
        }
        routes.get("/api/code/edits") {
            // A missing or non-numeric limit, such as "abc", falls back to 50.
            val limit = call.query("limit").toIntOrNull() ?: 50
            call.json(writer.recent(limit))
        }
        // Lists the agents known to the watcher
        routes.get("/api/code/agents") {
            call.json(agents.agents())
        }
    }
}
