/*
 * Exposes the test-pilot API as Ktor routes and hands each request to one of the injected
 * services, answering with JSON, JPEG files or streamed socket messages. Nearly every route under
 * the prefix P first resolves the {project} path parameter through projects.get, so a reference it
 * rejects stops the request before the service is called. Case routes also check that the case
 * belongs to that project. Project listing and creation need an open folder, which is read from
 * the root supplier on each request. Explore listings merge web scans and API explores into one
 * summary shape, and the three streaming sockets share one outbox policy.
 */
package com.altatix.cli.controller.run

import com.altatix.client.request.TestApiDocsCheckRequest
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestExploreSummary
import com.altatix.client.response.TestScanResponse
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.testpilot.TestPilot
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.apiexplore.ApiExplores
import com.altatix.testpilot.explore.WebExplores
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.usecase.UseCases
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import java.nio.file.Path

/**
 * The services are held for the lifetime of the controller. Root is a supplier rather than a path,
 * so each request sees whichever folder is open at that moment.
 */
class TestPilotController(
    private val projects: Projects,
    private val pilot: TestPilot,
    private val setup: ProjectSetup,
    private val webExplores: WebExplores,
    private val apiExplores: ApiExplores,
    private val useCases: UseCases,
    /** The open folder, null when no folder is open. */
    private val root: () -> Path?,
) {

    /**
     * Every route is a path built on P, and the {project} segment in each one is read back from
     * call.parameters by project(), known() or case().
     */
    fun register(routes: Route) {
        routes.get("/api/testpilot/projects") {
            call.json(projects.list(folder()))
        }
        routes.post("/api/testpilot/projects") {
            call.json(projects.create(folder(), call.body(TestProjectRequest::class.java)))
        }
        routes.get(P) {
            call.json(projects.get(project(call.parameters)))
        }
        routes.post(P) {
            call.json(projects.update(project(call.parameters), call.body(TestProjectRequest::class.java)))
        }
        // Deletion runs before folder() is checked. With no open folder, the project is still
        // deleted but the response is the 409 from folder().
        routes.post("$P/delete") {
            projects.delete(project(call.parameters))
            call.json(projects.list(folder()))
        }
        routes.get("$P/setup") {
            call.json(setup.setup(project(call.parameters)))
        }
        routes.post("$P/setup") {
            call.json(setup.save(project(call.parameters), call.body(TestSetupRequest::class.java)))
        }
        // The target query parameter is passed on as it stands and is null when the request omits
        // it. The same holds for the forget, check and capture routes below.
        routes.post("$P/setup/sign-in") {
            call.json(
                setup.keepSignIn(project(call.parameters), call.request.queryParameters["target"])
            )
        }
        routes.post("$P/setup/sign-in/forget") {
            call.json(
                setup.forgetSignIn(project(call.parameters), call.request.queryParameters["target"])
            )
        }
        routes.post("$P/setup/sign-in/check") {
            call.json(
                setup.checkSignIn(project(call.parameters), call.request.queryParameters["target"])
            )
        }
        routes.post("$P/setup/token/capture") {
            call.json(
                setup.captureToken(project(call.parameters), call.request.queryParameters["target"])
            )
        }
        routes.get("$P/setup/api-docs") {
            call.json(setup.apiDocs(project(call.parameters), call.request.queryParameters["origin"]))
        }
        // The project is resolved before the body is read. Only the request's source field reaches
        // checkApiDocs.
        routes.post("$P/setup/api-docs/check") {
            val project = project(call.parameters)
            val request = call.body(TestApiDocsCheckRequest::class.java)
            call.json(setup.checkApiDocs(project, request.source))
        }
        routes.get("$P/api-docs/document") {
            call.json(setup.apiDocument(project(call.parameters), call.request.queryParameters["target"]))
        }
        // Web scans and API explores are converted to the same summary type and then ordered by
        // startedAt, newest first. For example, a web scan started after an API explore is listed
        // before it.
        routes.get("$P/explores") {
            val project = project(call.parameters)
            val webs = webExplores.list(project).map { summary(it) }
            val apis = apiExplores.list(project).map { summary(it) }
            call.json((webs + apis).sortedByDescending { it.startedAt })
        }
        routes.post("$P/explores/web") {
            call.json(
                webExplores.start(project(call.parameters), call.request.queryParameters["target"])
            )
        }
        // The reply is a fixed {"stopped": true}, whatever stop found to do.
        routes.post("$P/explores/web/stop") {
            webExplores.stop(project(call.parameters))
            call.json(mapOf("stopped" to true))
        }
        routes.post("$P/explores/web/resume") {
            call.json(webExplores.resume(project(call.parameters)))
        }
        routes.post("$P/explores/web/plan") {
            call.json(webExplores.replan(project(call.parameters)))
        }
        // The result is wrapped in a map, so the reply is always an object with a scan key, even
        // when last has nothing to return.
        routes.get("$P/explores/web/last") {
            call.json(mapOf("scan" to webExplores.last(project(call.parameters))))
        }
        // The scan segment is part of the route template; orEmpty only satisfies the non-null
        // String parameter.
        routes.get("$P/explores/web/{scan}") {
            call.json(
                webExplores.get(project(call.parameters), call.parameters["scan"].orEmpty())
            )
        }
        // An index that is missing or not an integer is passed on as -1 rather than rejected here.
        // Whenever picture returns null, the reply is 404 instead of a file.
        routes.get("$P/explores/web/{scan}/screens/{index}.jpg") {
            val picture = webExplores.picture(
                project(call.parameters),
                call.parameters["scan"].orEmpty(),
                call.parameters["index"]?.toIntOrNull() ?: -1
            )
            if (picture == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                call.respond(LocalPathContent(picture, ContentType.Image.JPEG))
            }
        }
        // The {file...} tail collects every remaining segment, and they are rejoined with slashes.
        // For example, steps/3/a.jpg gives ["3", "a.jpg"], which becomes "3/a.jpg".
        routes.get("$P/explores/web/{scan}/steps/{file...}") {
            val steps = call.parameters.getAll("file").orEmpty().joinToString("/")
            val picture = webExplores.stepPicture(
                project(call.parameters),
                call.parameters["scan"].orEmpty(),
                steps
            )
            if (picture == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                call.respond(LocalPathContent(picture, ContentType.Image.JPEG))
            }
        }
        // known() is used instead of project(), so an unknown project closes the socket with
        // CANNOT_ACCEPT rather than throwing inside the session. awaitClose keeps the session open
        // while forward delivers scan messages.
        socket(routes, "$P/explores/web/stream", STREAM) {
            val project = known(call.parameters)
            if (project == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "There is no such project.")
            } else {
                forward(ScanMessageFlow(webExplores.stream(project)))
                awaitClose()
            }
        }
        // The API explore takes its settings from the request body, while the web explore above
        // reads only the target query parameter.
        routes.post("$P/explores/api") {
            call.json(apiExplores.start(project(call.parameters), call.body(TestApiExploreRequest::class.java)))
        }
        routes.post("$P/explores/api/stop") {
            apiExplores.stop(project(call.parameters))
            call.json(mapOf("stopped" to true))
        }
        // The result is wrapped under the key explore, so a missing last explore still yields an
        // object. The target query parameter may be null.
        routes.get("$P/explores/api/last") {
            call.json(
                mapOf(
                    "explore" to apiExplores.last(
                        project(call.parameters),
                        call.request.queryParameters["target"]
                    )
                )
            )
        }
        routes.get("$P/explores/api/{explore}") {
            call.json(
                apiExplores.get(project(call.parameters), call.parameters["explore"].orEmpty())
            )
        }
        // Both path segments are forwarded as strings; bodies receives the explore id and the call
        // id.
        routes.get("$P/explores/api/{explore}/calls/{call}") {
            call.json(
                apiExplores.bodies(
                    project(call.parameters),
                    call.parameters["explore"].orEmpty(),
                    call.parameters["call"].orEmpty()
                )
            )
        }
        // This mirrors the web stream socket but forwards API explore messages instead.
        socket(routes, "$P/explores/api/stream", STREAM) {
            val project = known(call.parameters)
            if (project == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "There is no such project.")
            } else {
                forward(ApiExploreMessageFlow(apiExplores.stream(project)))
                awaitClose()
            }
        }
        routes.get("$P/use-cases") {
            call.json(useCases.tree(project(call.parameters)))
        }
        routes.post("$P/use-cases/edit") {
            call.json(useCases.edit(project(call.parameters), call.body(TestUseCaseEditRequest::class.java)))
        }
        routes.post("$P/use-cases/chat") {
            call.json(useCases.chat(project(call.parameters), call.body(TestUseCaseChatRequest::class.java)))
        }
        routes.post("$P/use-cases/confirm") {
            call.json(useCases.confirm(project(call.parameters), call.body(TestUseCaseConfirmRequest::class.java)))
        }
        routes.post("$P/use-cases/plan") {
            call.json(useCases.plan(project(call.parameters)))
        }
        routes.get("$P/cases") {
            call.json(pilot.cases(project(call.parameters)))
        }
        routes.post("$P/cases") {
            call.json(pilot.save(project(call.parameters), call.body(TestCaseRequest::class.java)))
        }
        // case() resolves the project and checks ownership, so a case id from another project
        // fails here.
        routes.get("$P/cases/{id}") {
            call.json(case(call.parameters))
        }
        // The existing case's project and id are passed to save, unlike POST $P/cases, which
        // passes no id.
        routes.post("$P/cases/{id}") {
            val case = case(call.parameters)
            call.json(pilot.save(case.project, call.body(TestCaseRequest::class.java), case.id))
        }
        // The case is deleted by id, and the reply is the remaining case list of the project that
        // owned it.
        routes.post("$P/cases/{id}/delete") {
            val case = case(call.parameters)
            pilot.delete(case.id)
            call.json(pilot.cases(case.project))
        }
        // The run, prove, stop and write routes act on the case id only after case() has confirmed
        // it belongs to the project.
        routes.post("$P/cases/{id}/run") {
            call.json(pilot.run(case(call.parameters).id))
        }
        routes.post("$P/cases/{id}/prove") {
            call.json(pilot.prove(case(call.parameters).id))
        }
        routes.post("$P/cases/{id}/stop") {
            pilot.stop(case(call.parameters).id)
            call.json(mapOf("stopped" to true))
        }
        routes.post("$P/cases/{id}/write") {
            call.json(pilot.write(case(call.parameters).id))
        }
        routes.get("$P/cases/{id}/runs") {
            call.json(pilot.runs(case(call.parameters).id))
        }
        routes.post("$P/try") {
            call.json(pilot.tryRun(project(call.parameters), call.body(TestCaseRequest::class.java)))
        }
        routes.post("$P/scenario") {
            call.json(pilot.draft(project(call.parameters), call.body(TestScenarioRequest::class.java)))
        }
        routes.post("$P/generate") {
            call.json(webExplores.generate(project(call.parameters), call.body(TestGenerateRequest::class.java)))
        }
        routes.post("$P/plan/edit") {
            call.json(pilot.editPlan(project(call.parameters), call.body(TestPlanEditRequest::class.java)))
        }
        // The project is resolved only to validate the reference and its id is discarded. The
        // picture is looked up by run and name alone.
        routes.get("$P/runs/{run}/pictures/{name}") {
            project(call.parameters)
            val picture = pilot.picture(
                call.parameters["run"].orEmpty(),
                call.parameters["name"].orEmpty()
            )
            if (picture == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                call.respond(LocalPathContent(picture, ContentType.Image.JPEG))
            }
        }
        // This socket is not scoped to any project. It forwards every update from pilot.live for
        // as long as the client stays connected.
        socket(routes, "/api/testpilot/runs/live", STREAM) {
            forward(RunsMessageFlow(pilot.live))
            awaitClose()
        }
    }

    /** 409 unless a folder is open. */
    private fun folder(): Path = root() ?: throw TestPilotException(409, "Open a folder to test its app.")

    /** Resolves a project reference to its id. */
    private suspend fun project(parameters: Parameters): String = projects.get(parameters["project"].orEmpty()).id

    /** The resolved project id, or null when the reference can't be resolved. */
    private suspend fun known(parameters: Parameters): String? = runCatching { project(parameters) }.getOrNull()

    /** A test case, scoped to the resolved project — a case of another project is a 404. */
    private suspend fun case(parameters: Parameters): TestCaseResponse {
        // The project is resolved first, so an unknown project fails even when the case id exists.
        val project = project(parameters)
        val case = pilot.case(parameters["id"].orEmpty())
        // takeIf yields null for a case of a different project, and that null leads to the 404.
        // The message interpolates the raw id parameter, which appears as null when the id is
        // absent.
        return case.takeIf { it.project == project }
            ?: throw TestPilotException(404, "This project has no test case ${parameters["id"]}.")
    }

    /**
     * Total counts the use cases in the scan's coverage, and matched counts those whose state is
     * "walked". For example, five use cases with three walked give total 5 and matched 3. Without
     * coverage, both are 0. Name is null, and calls keeps the default of TestExploreSummary.
     */
    private fun summary(scan: TestScanResponse): TestExploreSummary {
        val useCases = scan.coverage?.useCases
        return TestExploreSummary(
            id = scan.id,
            runType = "web",
            target = scan.target,
            name = null,
            origin = scan.origin,
            state = scan.state,
            startedAt = scan.startedAt,
            endedAt = scan.endedAt,
            total = useCases?.size ?: 0,
            matched = useCases?.count { it.state == "walked" } ?: 0,
        )
    }

    /**
     * Matched counts use cases whose verdict is "confirmed", and calls counts every recorded call.
     * For example, four use cases with one confirmed and twelve calls give total 4, matched 1 and
     * calls 12.
     */
    private fun summary(explore: TestApiExploreResponse): TestExploreSummary =
        TestExploreSummary(
            id = explore.id,
            runType = "api",
            target = explore.target,
            name = explore.name,
            origin = explore.origin,
            state = explore.state,
            startedAt = explore.startedAt,
            endedAt = explore.endedAt,
            total = explore.useCases.size,
            matched = explore.useCases.count { it.verdict == "confirmed" },
            calls = explore.calls.size,
        )

    /**
     * These constants are used only inside register. STREAM is passed to all three socket routes,
     * so any change to it affects the web, API and live-run streams together.
     */
    private companion object {
        // Outbox policy shared by the streaming sockets.
        val STREAM = OutboxPolicy(4, 4L * 1024L * 1024L, Overflow.DROP_OLDEST)

        // This prefix carries the {project} segment that project() reads. Every route built on it
        // therefore depends on that parameter name.
        const val P = "/api/testpilot/projects/{project}"
    }
}
