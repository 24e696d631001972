package com.altatix.cli.controller.tool

import com.altatix.client.request.BuildRequest
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerException
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * The compiler's HTTP surface: `/api/compiler/...`.
 *
 * It only names the routes and leaves the work to the [Compiler], run on the
 * [root] folder with the paths that [files] lists.
 */
class CompilerController(
    private val compiler: Compiler,
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
) {
    fun register(routes: Route) {
        // The project units the folder holds.
        routes.get("/api/compiler/units") {
            // With no folder open, folder() throws first and files() is never called.
            call.json(compiler.units(folder(), files()))
        }

        // Build the picked projects.
        routes.post("/api/compiler/build") {
            call.json(compiler.build(folder(), files(), call.body(BuildRequest::class.java).units))
        }

        // Stop a unit's build.
        routes.post("/api/compiler/units/{id}/stop") {
            // A missing id reaches stop as an empty string, not null.
            call.json(compiler.stop(folder(), call.parameters["id"].orEmpty()))
        }

        // The problems the compiler reports.
        routes.get("/api/compiler/problems") {
            call.json(compiler.problems(folder()))
        }

        // Clear the picked projects.
        routes.post("/api/compiler/clear") {
            call.json(compiler.clear(folder(), call.body(BuildRequest::class.java).units))
        }

        // The build metrics of one unit.
        routes.get("/api/compiler/metrics") {
            // Arguments run left to right, so with no folder open the 409 comes before the
            // missing-unit 400.
            call.json(compiler.metrics(folder(), unit(call.parameters["unit"])))
        }

        // One build's measure.
        routes.get("/api/compiler/metrics/build") {
            // Missing and blank ids both give a 400 here, checked before folder(), so this 400
            // wins over the 409 for a closed folder.
            val id = call.parameters["id"].orEmpty().ifBlank {
                throw CompilerException(400, "Say which build to show.")
            }
            call.json(compiler.measure(folder(), unit(call.parameters["unit"]), id))
        }

        // One step's numbers, optionally for a given file.
        routes.get("/api/compiler/metrics/task") {
            // As with the build id, a missing step name gives a 400 even when no folder is open.
            val name = call.parameters["name"].orEmpty().ifBlank {
                throw CompilerException(400, "Say which step to show.")
            }
            // A blank or absent file reaches task as null, never as an empty string.
            call.json(
                compiler.task(
                    folder(),
                    unit(call.parameters["unit"]),
                    name,
                    call.parameters["file"].orEmpty().ifBlank { null },
                ),
            )
        }
    }

    /**
     * The folder to build, or a 409 when no folder is open.
     */
    private fun folder(): Path =
        root() ?: throw CompilerException(409, "Open a folder to build it.")

    /**
     * The unit whose measures to show, or a 400 when none is named.
     */
    private fun unit(id: String?): String =
        id?.takeIf { it.isNotBlank() }
            ?: throw CompilerException(400, "Say which project's builds to show.")
}
