/*
 * Runs web explores as coroutines in scope, one job per project. launch opens a LiveBrowser at the
 * origin and visits routes in order, keeping a screenshot and a step for each. When the walk ends,
 * plan asks the AI for the use cases and for which of them the pages show. Every change goes
 * through update, which writes scans/project/id.json and emits on the project's stream.
 * Screenshots sit beside it as id/index.jpg. generate turns a scan's coverage into test cases
 * through save.
 */
package com.altatix.testpilot.explore

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.response.*
import com.altatix.testpilot.*
import com.altatix.testpilot.agent.webexplore.ExploreInputs
import com.altatix.testpilot.setup.ProjectSetup
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** Web explores: the live browser walks the app's pages and plain GET routes, then the AI names the use cases seen. */
class WebExplores(
    private val dir: Path,
    private val setup: ProjectSetup,
    private val inputs: (String) -> ExploreInputs,
    private val save: suspend (String, List<TestCaseRequest>) -> List<String>,
    private val models: () -> AiModels,
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(dir)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val streams = ConcurrentHashMap<String, MutableSharedFlow<TestScanResponse>>()

    fun list(project: String) = files.all<TestScanResponse>("scans/$project").sortedByDescending { it.startedAt }

    // The origin is the target if given, else the saved web address, with trailing slashes
    // trimmed. Returns the "running" scan at once.
    fun start(project: String, target: String?) =
        launch(TestScanResponse(newId(), project, target, (target ?: setup.setup(project).web).trimEnd('/'), "running", System.currentTimeMillis()))

    fun stop(project: String) = jobs[project]?.cancel()

    // Relaunches the newest scan under the same id with its steps cleared, so its pictures are
    // overwritten index by index. Its old coverage stays until plan replaces it.
    fun resume(project: String) = launch(latest(project).copy(state = "running", steps = emptyList(), endedAt = null))

    // Recomputes coverage from the steps already kept, without walking again.
    suspend fun replan(project: String) = update(plan(latest(project)))

    fun last(project: String) = list(project).firstOrNull()

    private fun latest(project: String) = last(project) ?: throw TestPilotException(404, "This project has no web explore yet.")

    fun get(project: String, scan: String): TestScanResponse =
        files.kept("scans/$project/${scan.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no web explore $scan.")

    fun picture(project: String, scan: String, index: Int) = stepPicture(project, scan, "$index.jpg")

    fun stepPicture(project: String, scan: String, file: String): Path? {
        // The scan is looked up first, so an unknown one answers 404. A file that normalizes
        // outside the scan's folder, or isn't a regular file, gives null.
        val steps = dir.resolve("scans/$project/${get(project, scan).id}")
        return steps.resolve(file).normalize().takeIf { it.startsWith(steps) && Files.isRegularFile(it) }
    }

    fun stream(project: String): Flow<TestScanResponse> = streams.computeIfAbsent(project) { MutableSharedFlow(replay = 1, extraBufferCapacity = 16) }

    /** A test case for each use case seen, kept through [save]. */
    suspend fun generate(project: String, request: TestGenerateRequest): Map<String, List<String>> {
        // The scan named in the request, else the newest.
        val scan = request.scan?.let { get(project, it) } ?: latest(project)
        val pages = pages(scan)
        // Each spec is drafted from its use case and the pages walked, as a scenario is.
        val tests = scan.coverage?.useCases.orEmpty().map {
            // One request per use case, one after another. A scan with no coverage gives an empty
            // list to save.
            val blocks = models().ask(ROLE, "Write Playwright test blocks (test and expect are imported, baseURL is set) for this use case. Answer with code only.\n${it.name}\nPages:\n$pages").text
            // The plan is just the use case's name.
            TestCaseRequest(it.name, scan.origin, plan = listOf(it.name), spec = code(blocks))
        }
        return mapOf("cases" to save(project, tests))
    }

    private fun launch(start: TestScanResponse): TestScanResponse {
        // Keyed by project. A new launch overwrites the entry, so stop reaches the latest job.
        jobs[start.project] = scope.launch(start = CoroutineStart.ATOMIC) {
            // The first write of the scan happens here, inside the job.
            var scan = update(start)
            val browser = LiveBrowser()
            try {
                // GET paths with no template parameters, each once.
                val api = inputs(scan.project).endpoints().filter { it.method == "GET" && '{' !in it.path }.map { it.path }.distinct()
                // The app's pages first, "/" and the links of the pages walked, each once; then four of the API's.
                val routes = mutableListOf("/")
                // True while routes are still taken from page links. It turns false once the walk
                // reaches the last of those routes.
                var pages = true
                browser.open(scan.origin, Viewport(1280, 800))
                var i = 0
                // routes grows while it is walked. i counts both the route and its screenshot
                // name.
                while (i < routes.size) {
                    // Route 0 is "/", already opened with the origin.
                    if (i > 0) browser.navigate(scan.origin + routes[i])
                    // Waits up to 10 seconds for the page to finish loading, then half a second
                    // more. A timeout just carries on.
                    withTimeoutOrNull(10_000) { browser.page.first { !it.loading } }
                    delay(500)
                    val shots = Files.createDirectories(dir.resolve("scans/${scan.project}/${scan.id}"))
                    // Waits up to 5 seconds for a frame. If none comes, the step has no picture.
                    withTimeoutOrNull(5_000) { browser.frames.first() }?.let { Files.write(shots.resolve("$i.jpg"), it.jpeg) }
                    val page = browser.page.value
                    scan = update(scan.copy(steps = scan.steps + TestScanStep(page.url, page.title, page.problem)))
                    // Links fill routes up to 10. For example, with 3 routes known, at most 7 new
                    // paths are added.
                    if (pages && routes.size < 10) routes += browser.evaluate(LINKS).values().map { it.asString() }.filter { it !in routes }.distinct().take(10 - routes.size)
                    // On reaching the last page route, link collection stops and up to 4 API paths
                    // not yet walked are appended, so a walk visits at most 14 routes.
                    if (pages && i == routes.lastIndex) { pages = false; routes += (api - routes).take(4) }
                    i++
                }
                // Coverage is planned only after the walk ends.
                scan = plan(scan).copy(state = "done")
            } catch (e: Exception) {
                // Cancellation is rethrown, so finally writes the scan "stopped" rather than
                // "failed".
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Any other error marks the scan "failed" and keeps the steps walked so far.
                scan = scan.copy(state = "failed")
            } finally {
                // The browser is closed however the job ends.
                browser.close()
                update(scan.copy(state = scan.state.replace("running", "stopped"), endedAt = System.currentTimeMillis()))
            }
        }
        // Returns before the job has written anything.
        return start
    }

    private suspend fun plan(scan: TestScanResponse): TestScanResponse {
        val read = inputs(scan.project)
        val pages = pages(scan)
        // The prompt holds the pages, the API, and the last 40 server output lines from the scan's
        // start until now.
        val asked = "Name the use cases a person can do in this app, one a line, no more than 10.\nPages:\n" +
            pages + "\nAPI:\n" + read.endpoints().joinToString("\n") { "${it.method} ${it.path}" } +
            "\nServer output:\n" + read.serverOutput(scan.startedAt, System.currentTimeMillis()).takeLast(40).joinToString("\n")
        // Coverage is of the use cases the project keeps (UseCases' file), else of those the model names; walked are those a walked page shows.
        val named = files.kept<List<String>>("use-cases/${scan.project}.json").orEmpty()
            .ifEmpty { models().ask(ROLE, asked).text.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(10) }
        // A use case counts as walked only when its exact name comes back as a trimmed line.
        val shown = models().ask(ROLE, "Which of these use cases do the pages walked show? Answer with their names only, one a line.\n" +
            named.joinToString("\n") + "\nPages:\n" + pages).text.lines().map { it.trim() }
        // For example, with named ["Sign in", "Search"] and shown ["Search"], "Search" is walked
        // and "Sign in" unwalked.
        return scan.copy(coverage = TestCoverage(named.map { TestUseCaseState(it, if (it in shown) "walked" else "unwalked") }))
    }

    // The pages walked, a line each, as the prompts list them.
    private fun pages(scan: TestScanResponse) = scan.steps.joinToString("\n") { "${it.url} ${it.title}" }

    private fun update(scan: TestScanResponse) = scan.also {
        files.write("scans/${it.project}/${it.id}.json", it)
        (stream(it.project) as MutableSharedFlow).tryEmit(it)
    }

    // Since only pathname is taken, query strings and fragments are dropped, and a path repeated
    // on a page is deduplicated by the walk.
    private companion object {
        // The paths of a page's links to its own origin.
        const val LINKS = "[...document.links].filter(a => a.origin == location.origin).map(a => a.pathname)"
    }
}
