package com.altatix.testpilot.explore

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.client.Json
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

/** Web explores: the live browser walks the app's start page and plain GET routes, then the AI names the use cases seen. */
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

    fun start(project: String, target: String?) =
        launch(TestScanResponse(newId(), project, target, (target ?: setup.setup(project).web).trimEnd('/'), "running", System.currentTimeMillis()))

    fun stop(project: String) = jobs[project]?.cancel()

    fun resume(project: String) = launch(latest(project).copy(state = "running", steps = emptyList(), endedAt = null))

    suspend fun replan(project: String) = update(plan(latest(project)))

    fun last(project: String) = list(project).firstOrNull()

    private fun latest(project: String) = last(project) ?: throw TestPilotException(404, "This project has no web explore yet.")

    fun get(project: String, scan: String): TestScanResponse =
        files.kept("scans/$project/${scan.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no web explore $scan.")

    fun picture(project: String, scan: String, index: Int) = stepPicture(project, scan, "$index.jpg")

    fun stepPicture(project: String, scan: String, file: String): Path? {
        val steps = dir.resolve("scans/$project/${get(project, scan).id}")
        return steps.resolve(file).normalize().takeIf { it.startsWith(steps) && Files.isRegularFile(it) }
    }

    fun stream(project: String): Flow<TestScanResponse> = streams.computeIfAbsent(project) { MutableSharedFlow(replay = 1, extraBufferCapacity = 16) }

    /** A test case for each use case seen, kept through [save]. */
    suspend fun generate(project: String, request: TestGenerateRequest): Map<String, List<String>> {
        val scan = request.scan?.let { get(project, it) } ?: latest(project)
        val tests = scan.coverage?.useCases.orEmpty().map {
            TestCaseRequest(it.name, scan.origin, plan = listOf(it.name), spec = "test(${Json.write(it.name)}, async ({ page }) => {\n  await page.goto('/');\n});")
        }
        return mapOf("cases" to save(project, tests))
    }

    private fun launch(start: TestScanResponse): TestScanResponse {
        jobs[start.project] = scope.launch(start = CoroutineStart.ATOMIC) {
            var scan = update(start)
            val browser = LiveBrowser()
            try {
                val routes = listOf("/") + inputs(scan.project).endpoints().filter { it.method == "GET" && '{' !in it.path }.map { it.path }.distinct().take(4)
                browser.open(scan.origin, Viewport(1280, 800))
                routes.forEachIndexed { i, route ->
                    if (i > 0) browser.navigate(scan.origin + route)
                    withTimeoutOrNull(10_000) { browser.page.first { !it.loading } }
                    delay(500)
                    val shots = Files.createDirectories(dir.resolve("scans/${scan.project}/${scan.id}"))
                    withTimeoutOrNull(5_000) { browser.frames.first() }?.let { Files.write(shots.resolve("$i.jpg"), it.jpeg) }
                    val page = browser.page.value
                    scan = update(scan.copy(steps = scan.steps + TestScanStep(page.url, page.title, page.problem)))
                }
                scan = plan(scan).copy(state = "done")
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                scan = scan.copy(state = "failed")
            } finally {
                browser.close()
                update(scan.copy(state = scan.state.replace("running", "stopped"), endedAt = System.currentTimeMillis()))
            }
        }
        return start
    }

    private suspend fun plan(scan: TestScanResponse): TestScanResponse {
        val read = inputs(scan.project)
        val asked = "Name the use cases a person can do in this app, one a line, no more than 10.\nPages:\n" +
            scan.steps.joinToString("\n") { "${it.url} ${it.title}" } + "\nAPI:\n" + read.endpoints().joinToString("\n") { "${it.method} ${it.path}" } +
            "\nServer output:\n" + read.serverOutput(scan.startedAt, System.currentTimeMillis()).takeLast(40).joinToString("\n")
        val named = models().ask(ROLE, asked).text.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(10)
        return scan.copy(coverage = TestCoverage(named.map { TestUseCaseState(it, "walked") }))
    }

    private fun update(scan: TestScanResponse) = scan.also {
        files.write("scans/${it.project}/${it.id}.json", it)
        (stream(it.project) as MutableSharedFlow).tryEmit(it)
    }
}
