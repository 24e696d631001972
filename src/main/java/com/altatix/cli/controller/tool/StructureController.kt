/*
 * Serves the project structure over HTTP and a websocket by delegating every read and write to the
 * injected ProjectStructure. Each call fetches the folder and file list fresh through root and
 * files. Routes that go through folder() fail with 409 when no folder is open, and missing query
 * parameters fail with 400. The watch socket pushes the full project list once at connect and
 * again after each structure change or build-relevant file batch.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.Json
import com.altatix.client.request.ProjectSyncRequest
import com.altatix.client.request.ServerInstallRequest
import com.altatix.client.response.ChangesResponse
import com.altatix.compiler.CompilerException
import com.altatix.compiler.structure.BuildFileNames
import com.altatix.compiler.structure.ProjectStructure
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/** Structure routes: the live project tree and each project's dependency graphs. */
class StructureController(
    private val structure: ProjectStructure,
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
    private val fileChanges: Flow<ChangesResponse> = emptyFlow(),
) {
    fun register(routes: Route) {
        routes.get("/api/structure") {
            call.json(structure.list(folder(), files()))
        }
        routes.get("/api/structure/tree") {
            // The check runs before folder(), so a request with no project and no open folder gets
            // 400, not 409.
            val project = call.request.queryParameters["project"]
                ?: throw CompilerException(400, "Say which project's tree to read.")
            call.json(structure.tree(folder(), files(), project))
        }
        routes.get("/api/structure/dependencies") {
            val project = call.request.queryParameters["project"]
                ?: throw CompilerException(400, "Say which project's dependencies to read.")
            val graph = call.request.queryParameters["graph"]
                ?: throw CompilerException(400, "Say which of its dependency graphs to read.")
            call.json(structure.dependencies(folder(), files(), project, graph))
        }
        routes.socket("/api/structure/watch", WATCH) {
            val built = fileChanges
                .filter { batch -> batch.reset || batch.changes.any { !it.directory && BuildFileNames.decides(it.path) } }
                .map { Unit }
            // onStart gives a new client the current list at once, and conflate merges a burst of
            // signals into one rebuild while a send is still pending.
            forward(merge(structure.changes(), built).onStart { emit(Unit) }.conflate().map {
                // Uses root() rather than folder(), so with no open folder the message carries a
                // null structure instead of failing the socket.
                Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "structure", "structure" to root()?.let { path -> structure.list(path, files()) })))
            })
            awaitClose()
        }
        routes.get("/api/structure/server-syncs") {
            call.json(structure.serverSyncs(folder(), files()))
        }
        routes.post("/api/structure/sync") {
            call.json(structure.sync(folder(), files(), call.body(ProjectSyncRequest::class.java).id))
        }
        routes.post("/api/structure/install") {
            val request = call.body(ServerInstallRequest::class.java)
            call.json(structure.install(folder(), files(), request.language, request.project))
        }
    }

    private fun folder(): Path = root() ?: throw CompilerException(409, "Open a folder to see its projects.")

    private companion object {
        // The second argument works out to 8 × 1024 × 1024 = 8,388,608.
        val WATCH = OutboxPolicy(4, 8L * 1024 * 1024, Overflow.DROP_OLDEST)
    }
}
