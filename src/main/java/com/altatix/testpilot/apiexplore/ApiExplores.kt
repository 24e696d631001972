/*
 * Runs API explores, one job per project at a time, as coroutines in scope. start checks that the
 * origin is loopback and picks the GET endpoints without path parameters. The job then calls each
 * one in turn and records its status and time. Each call's body goes to calls/explore/call.json.
 * After every call, update rewrites the explore file and emits it on the project's stream. stop
 * cancels the project's job, and finally writes it "stopped".
 */
package com.altatix.testpilot.apiexplore

import com.altatix.assistant.JsonFiles
import com.altatix.automator.site.Origins
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.*
import com.altatix.testpilot.*
import com.altatix.testpilot.setup.ProjectSetup
import java.net.URI
import java.net.http.*
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** API explores: each GET operation of the project's contract is called on the app, on loopback only. */
class ApiExplores(dir: Path, private val setup: ProjectSetup, private val scope: CoroutineScope) {
    private val files = JsonFiles(dir)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val streams = ConcurrentHashMap<String, MutableSharedFlow<TestApiExploreResponse>>()
    /**
     * Connecting may take 2 seconds, and each request 10.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()

    fun list(project: String) = files.all<TestApiExploreResponse>("explores/$project").sortedByDescending { it.startedAt }

    suspend fun start(project: String, request: TestApiExploreRequest): TestApiExploreResponse {
        // The request's target if given, else the saved web address. Trailing slashes are trimmed
        // so origin + path joins cleanly.
        val origin = (request.target ?: setup.setup(project).web).trimEnd('/')
        // A non-loopback origin is refused with 403 and the check's own message.
        runCatching { Origins.requireLoopback(origin) }.onFailure { throw TestPilotException(403, it.message!!) }
        // Paths with '{' are templates with no value to fill, so they are skipped.
        val endpoints = setup.contract(project).endpoints.filter { it.method == "GET" && '{' !in it.path }
        // Written as "running" before the job starts, so list shows it at once.
        var explore = update(TestApiExploreResponse(newId(), project, request.target, request.name, origin, "running", System.currentTimeMillis()))
        jobs[project] = scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                for (endpoint in endpoints) {
                    val began = System.currentTimeMillis()
                    // A failed call rethrows if the job was cancelled. Otherwise the answer is
                    // null and the status becomes 0.
                    val answer = runCatching { get(origin + endpoint.path) }.onFailure { ensureActive() }.getOrNull()
                    val call = TestApiCall(newId(), "GET", endpoint.path, answer?.statusCode() ?: 0, System.currentTimeMillis() - began)
                    files.write("calls/${explore.id}/${call.id}.json", mapOf("request" to "GET ${endpoint.path}", "response" to answer?.body()))
                    // Statuses 200 to 399 confirm the use case, and anything else refutes it. For
                    // example, 302 confirms, while 404 or 0 (no answer) refutes.
                    val verdict = if (call.status in 200..399) "confirmed" else "refuted"
                    explore = update(explore.copy(calls = explore.calls + call, useCases = explore.useCases + TestApiUseCase("GET ${endpoint.path}", verdict)))
                }
                // "done" is set only when every endpoint has been called. A cancel leaves
                // "running", which finally turns into "stopped".
                explore = explore.copy(state = "done")
            } finally {
                update(explore.copy(state = explore.state.replace("running", "stopped"), endedAt = System.currentTimeMillis()))
            }
        }
        return explore
    }

    fun stop(project: String) = jobs[project]?.cancel()

    /**
     * With a null target, the newest explore of any target is returned.
     */
    fun last(project: String, target: String?) = list(project).firstOrNull { target == null || it.target == target }

    fun get(project: String, id: String): TestApiExploreResponse =
        files.kept("explores/$project/${id.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no API explore $id.")

    fun bodies(project: String, explore: String, call: String): Map<String, Any?> =
        files.kept("calls/${get(project, explore).id}/${call.replace("/", "")}.json") ?: throw TestPilotException(404, "There is no call $call.")

    /**
     * One stream per project. replay 1 gives a new watcher the latest explore at once. tryEmit in
     * update never waits: once 16 values sit unread by a slow watcher, further ones are not
     * emitted.
     */
    fun stream(project: String): Flow<TestApiExploreResponse> = streams.computeIfAbsent(project) { MutableSharedFlow(replay = 1, extraBufferCapacity = 16) }

    /**
     * runInterruptible lets a cancel of the job interrupt the blocking send.
     */
    private suspend fun get(url: String) = runInterruptible(Dispatchers.IO) {
        http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun update(explore: TestApiExploreResponse) = explore.also {
        files.write("explores/${it.project}/${it.id}.json", it)
        (stream(it.project) as MutableSharedFlow).tryEmit(it)
    }
}
