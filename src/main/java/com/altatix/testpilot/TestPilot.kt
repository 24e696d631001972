/*
 * Keeps test cases and their runs as JSON files under cases/ and runs/ of dir. Saving, drafting
 * and plan edits are plain calls. run, prove and tryRun launch a coroutine in scope: it gets the
 * access, has starter ready the app, then collects the spec's events and writes the run after each
 * one through update. update also keeps the live map of unfinished runs, so a run shows there
 * until its endedAt is set. jobs holds the running job per case id, which stop cancels.
 */
package com.altatix.testpilot

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.request.*
import com.altatix.client.response.*
import com.altatix.testpilot.scenario.ApiContract
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Test cases per project, run as Playwright specs once [starter] has the app up; drafts and plans come from the AI. */
class TestPilot(
    private val dir: Path,
    private val project: suspend (String) -> TestProjectResponse,
    private val access: suspend (String, String) -> TestAccess,
    private val contract: suspend (String) -> ApiContract,
    private val spec: (SpecRun) -> Flow<SpecEvent>,
    private val starter: AppStarter,
    private val models: () -> AiModels,
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(dir)
    /**
     * One job per case id. stop cancels it, and the job removes its own entry as it ends.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Summaries of the runs that have no endedAt yet, keyed by run id. update is the only writer.
     */
    private val running = MutableStateFlow(mapOf<String, TestExploreSummary>())
    /** The runs going now, by run id. */
    val live: Flow<Map<String, TestExploreSummary>> = running

    fun cases(project: String) = files.all<TestCaseResponse>("cases").filter { it.project == project }.sortedBy { it.name }

    /**
     * Without an id a new one is made, so saving the same request twice gives two cases. With an
     * id, that case's file is overwritten.
     */
    fun save(project: String, request: TestCaseRequest, id: String? = null) = kept(of(project, request, id ?: newId()))

    /**
     * Slashes are stripped from the id so it names a file in cases/. A null from kept becomes a
     * 404.
     */
    fun case(id: String): TestCaseResponse = files.kept("cases/${id.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no test case $id.")

    /**
     * The case is read first, so an unknown id answers 404 rather than deleting nothing.
     */
    fun delete(id: String) = files.delete("cases/${case(id).id}.json")

    suspend fun run(id: String) = start(case(id), prove = false)

    suspend fun prove(id: String) = start(case(id), prove = true)

    fun stop(id: String) = jobs[id]?.cancel()

    /** Writes the case into the project's folder, beside the app's own tests. */
    suspend fun write(id: String): Map<String, String> {
        val case = case(id)
        // The file name is the case name lowercased, with each run of other characters made a
        // hyphen and the ends trimmed. For example, "Log in & out" becomes "log-in-out.spec.ts".
        val file = Path.of(project(case.project).root, "tests", "testpilot", case.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + ".spec.ts")
        Files.createDirectories(file.parent)
        // The access carries only the origin: no session file, no headers and no runner. So the
        // written spec holds no sign-in or token.
        Files.writeString(file, specText(TestAccess(case.origin, null, emptyMap(), null), case.spec))
        return mapOf("path" to file.toString())
    }

    /**
     * Newest run first.
     */
    fun runs(id: String) = files.all<TestRunResponse>("runs").filter { it.case == id }.sortedByDescending { it.startedAt }

    /**
     * The case is never kept. Its id starts with "try-", yet its runs are still written under
     * runs/ with that id.
     */
    suspend fun tryRun(project: String, request: TestCaseRequest) = start(of(project, request, "try-" + newId()), prove = false)

    /** A case the AI drafts from a scenario, not kept yet. */
    suspend fun draft(project: String, request: TestScenarioRequest): TestCaseRequest {
        // If the contract can't be read, the prompt gets an empty API list and the draft is still
        // made.
        val api = runCatching { contract(project).endpoints.joinToString("\n") { "${it.method} ${it.path}" } }.getOrDefault("")
        val blocks = ask("Write Playwright test blocks (test and expect are imported, baseURL is set) for this scenario. Answer with code only.\n${request.scenario}\nAPI:\n$api")
        // The name is the scenario's first line cut to 80 characters. The plan is every non-blank
        // line of the scenario.
        return TestCaseRequest(request.scenario.lines().first().take(80), request.origin, plan = request.scenario.lines().filter { it.isNotBlank() }, spec = code(blocks))
    }

    suspend fun editPlan(project: String, request: TestPlanEditRequest) =
        ask("Rewrite this test plan as asked, one step a line.\n${request.plan.joinToString("\n")}\nAsked: ${request.ask}").lines().filter { it.isNotBlank() }

    fun picture(run: String, name: String): Path? =
        dir.resolve("runs").let { runs -> runs.resolve(run).resolve(name).normalize().takeIf { it.startsWith(runs) && Files.isRegularFile(it) } }

    private suspend fun ask(question: String) = models().ask(ROLE, question).text

    private fun of(project: String, request: TestCaseRequest, id: String) =
        TestCaseResponse(id, project, request.name, request.origin.trimEnd('/'), request.plan, request.spec)

    private fun kept(case: TestCaseResponse) = case.also { files.write("cases/${it.id}.json", it) }

    private suspend fun start(case: TestCaseResponse, prove: Boolean): TestRunResponse {
        val root = project(case.project).root
        // The run is written as "running" before the job starts, so it is in live and on disk when
        // start returns.
        var run = update(TestRunResponse(newId(), case.id, "running", System.currentTimeMillis()), case)
        // Started atomically, so a run stopped at once still ends with its state kept.
        jobs[case.id] = scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                val access = access(case.project, case.origin)
                starter.ready(root, case.origin, access.runner)
                // Each event goes through run.after and is written at once. run is the var the
                // finally block reads.
                runIn(spec, dir.resolve("runs/${run.id}"), access, case.spec, Path.of(root)).collect { run = update(run.after(it), case) }
                // A proof marks the case proved only when the last state is "passed".
                if (prove && run.state == "passed") kept(case.copy(proved = true))
            } catch (e: TestPilotException) {
                // Only a TestPilotException makes the run "failed" with its message. Any other
                // throw, cancellation included, goes straight to finally with the state the last
                // event left.
                run = run.copy(state = "failed", error = e.message)
            } finally {
                // A state still "running", as after a cancel, becomes "stopped", while "passed" or
                // "failed" stay. Setting endedAt makes update drop the run from live.
                update(run.copy(state = run.state.replace("running", "stopped"), endedAt = System.currentTimeMillis()), case)
                jobs.remove(case.id)
            }
        }
        // Returns the run as first written, state "running". Later states come through live and
        // the run files.
        return run
    }

    private fun update(run: TestRunResponse, case: TestCaseResponse) = run.also {
        files.write("runs/${run.id}.json", run)
        // Each summary counts one case, and one pass only when the state is "passed".
        val summary = TestExploreSummary(run.id, "case", case.id, case.name, case.origin, run.state, run.startedAt, run.endedAt, 1, if (run.state == "passed") 1 else 0)
        // Unfinished runs are added or replaced by id, and finished ones removed.
        running.update { if (run.endedAt == null) it + (run.id to summary) else it - run.id }
    }
}
