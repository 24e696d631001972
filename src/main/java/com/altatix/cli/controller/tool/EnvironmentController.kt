package com.altatix.cli.controller.tool

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentPinRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.CompilerException
import com.altatix.compiler.environment.ProjectEnvironments
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * Serves the routes that read, choose, fix, run and pin a project's environment
 * in the open folder.
 */
class EnvironmentController(
    internal val environments: ProjectEnvironments,
    private val root: () -> Path?,
    internal val files: suspend () -> List<String>,
    /**
     * The workspace's writer. Reads work without it; pinning fails when there
     * is none.
     */
    private val writer: () -> CodeWriter? = { null },
) {
    fun register(routes: Route) {
        routes.get("/api/structure/environment") {
            // `again=true` asks for the environment to be worked out afresh.
            val query = call.request.queryParameters
            // Only id is required; the other fields fall back to empty strings.
            val id = query["id"] ?: throw CompilerException(400, "Say which project's environment to read.")
            val project = EnvironmentProjectRequest(
                id = id,
                kind = query["kind"] ?: "",
                dir = query["dir"] ?: "",
                manifest = query["manifest"] ?: "",
            )
            // Any value of again other than exactly "true" counts as false.
            call.json(environments.environment(folder(), files(), project, again = query["again"] == "true"))
        }
        routes.post("/api/structure/environment/choice") {
            call.json(environments.choose(folder(), files(), call.body(EnvironmentChoiceRequest::class.java)))
        }
        routes.post("/api/structure/environment/fix") {
            call.json(environments.fix(folder(), files(), call.body(EnvironmentFixRequest::class.java)))
        }
        routes.post("/api/structure/environment/run") {
            call.json(environments.run(folder(), files(), call.body(EnvironmentRunRequest::class.java)))
        }
        routes.post("/api/structure/environment/pin") {
            call.json(pin(call.body(EnvironmentPinRequest::class.java)))
        }
    }

    /**
     * Writes the offered pin text for the chosen kind into its file, then reads
     * the environment again and returns it.
     */
    private suspend fun pin(request: EnvironmentPinRequest): EnvironmentResponse {
        val root = folder()
        // The writer is checked before any environment is read, so a workspace without one fails
        // at once.
        val writer =
            writer() ?: throw CompilerException(409, "Nothing can write the project's files here.")
        val view = environments.environment(root, files(), request.project)
        // Only a pin offered for the kind the caller names is written; a different or missing
        // choice, or no offer, answers 409.
        val offer = view.choice
            ?.takeIf { it.kind == request.kind }
            ?.pin
            ?: throw CompilerException(
                409,
                "There is nothing to write: the pin file already says this choice, or none was made.",
            )
        // The pin file always ends in one newline after the proposed text.
        val text = offer.proposed + "\n"

        // A file that cannot be read is created rather than saved over.
        val current = runCatching { writer.read(offer.file) }.getOrNull()
        // Saving passes the version just read, so the write is tied to the content seen here.
        if (current != null) writer.save(offer.file, text, current.version, Author.USER)
        else writer.create(offer.file, text, Author.USER)

        // The environment is read again with a fresh file list so the answer reflects the written
        // pin.
        return environments.environment(root, files(), request.project)
    }

    // Every route needs an open folder; without one it answers 409.
    internal fun folder(): Path =
        root() ?: throw CompilerException(409, "Open a folder to see its projects.")
}
