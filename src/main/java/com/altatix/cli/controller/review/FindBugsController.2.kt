package com.altatix.cli.controller.review

import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.findbugs.target.LocalApps
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.json
import com.altatix.http.sse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

// The HTTP routes that expose the find-bugs services to the local client.
class FindBugsController(
    private val findBugs: FindBugs,
    private val setup: SetupCheck,
    private val data: Path,
    private val origins: () -> List<String>,
    private val port: Int,
    private val writer: CodeWriter,
    private val workspace: () -> Path?,
) {
    /**
     * All routes sit under /api/find-bugs. Several of them resolve the folder through root(), with
     * or without a root taken from the query or the body.
     */
    fun register(routes: Route) {
        with(routes) {
            get("/api/find-bugs/origins") { call.json(apps(call)) }
            get("/api/find-bugs/devices") { devices() }
            get("/api/find-bugs/targets") { call.json(coroutineScope { targets(this@FindBugsController) }) }
            get("/api/find-bugs/apps/live") {
                // Stream the local apps as they come and go.
                val folder = workspace()
                // This server's own port is always avoided, along with what the request asks to
                // avoid.
                val apps = LocalApps.watch(
                    workingDirectory = folder,
                    origins = origins,
                    avoid = setOf(port) + call.asking(),
                    snapshot = { LocalApps.all(folder, it) },
                )
                call.sse(apps, 5000L) { stream, now -> stream.send("apps", mapOf("apps" to now)) }
            }
            get("/api/find-bugs/tests") {
                call.json(findBugs.tests(root()).map { shown(it) })
            }
            // Deleting a saved test goes through the writer, so the reply carries the id
            // that undoes it. The path must be one of the folder's saved tests: no other
            // file under the folder can be deleted this way.
            post("/api/find-bugs/tests/delete") {
                val root = root()
                val path = call.body(TestPathRequest::class.java).path
                // The exact path must match one of the saved tests. This check runs before
                // anything is read or written.
                if (findBugs.tests(root).none { it.path == path }) {
                    throw FindBugsException(404, "That is not one of this folder's saved tests.")
                }
                // The delete is given the version read just before it.
                val deleted = writer.delete(path, writer.read(path).version)
                call.json(mapOf("undo" to deleted.id))
            }
            // Undo a test's delete by the id the delete returned.
            post("/api/find-bugs/tests/delete/undo") {
                writer.undo(call.body(DismissRequest::class.java).id)
                call.json(emptyMap<String, Any>())
            }
            get("/api/find-bugs/issues") {
                call.json(findBugs.issues(root()).map { shown(it) })
            }
            // A report can be large, so its body is read under a raised limit.
            post("/api/find-bugs/issues") {
                val parked = call.body(IssueRequest::class.java, 200_000)
                val root = root(parked.root)
                call.json(findBugs.report(root, parked.report))
            }
            // Apply a suggested fix's edits. If one no longer finds the text it replaces,
            // the edits made so far are taken back and the fix is refused.
            post("/api/find-bugs/issues/fix") {
                val root = root()
                val asked = suggested(root, call.body(DismissRequest::class.java).id)
                val fix = requireNotNull(asked.fix)
                if (fix.applied.isNotEmpty()) {
                    call.json(shown(asked))  // applied once is applied: no writing twice, no error
                    return@post
                }
                val edited = mutableListOf<String>()
                var file: String? = null
                try {
                    // Each id is added only after its replace succeeds, so on failure `edited`
                    // holds exactly the edits to take back. `file` is set before the call, so it
                    // names the file whose replace threw.
                    fix.edits.forEach { (path, find, replace) ->
                        file = path
                        edited += writer.replace(path, find, replace, by = Author.ASSISTANT).id
                    }
                } catch (e: CodeWriterException) {
                    // The earlier edits are reverted before the error is raised, which is why the
                    // message can say nothing was changed.
                    takeBack(edited)
                    throw FindBugsException(
                        409,
                        "The code changed since this fix was suggested, so it was not applied: " +
                            "`$file` no longer has the text it replaces. Nothing was changed.",
                    )
                }
                // The issue as recorded after the fix, or as it was if none came back.
                val verdict = findBugs.fixed(root, asked.id, edited) ?: asked
                call.json(shown(verdict))
            }
            // Take back an applied fix; refused when a file changed after the fix was applied.
            post("/api/find-bugs/issues/fix/undo") {
                val root = root()
                val asked = suggested(root, call.body(DismissRequest::class.java).id)
                val applied = requireNotNull(asked.fix).applied
                // With no applied edits there is nothing to revert, and the issue is still
                // re-recorded below. A false from takeBack means some edit could not be reverted,
                // and the issue is then left as it is.
                if (applied.isNotEmpty() && !takeBack(applied)) {
                    throw FindBugsException(
                        409,
                        "A file changed after the fix was applied, so it could not all be taken back. " +
                            "Look at the changed files in the editor.",
                    )
                }
                // Recording an empty id list is the counterpart of recording the written ids after
                // a fix. If nothing comes back, the issue is shown as it was.
                call.json(shown(findBugs.fixed(root, asked.id, emptyList()) ?: asked))
            }
            post("/api/find-bugs/issues/dismiss") {
                findBugs.dismiss(root(), call.body(DismissRequest::class.java).id)
                call.json(emptyMap<String, Any>())
            }
            get("/api/find-bugs/runners") {
                val root = root(call.request.queryParameters["root"])
                call.json(
                    mapOf(
                        "runners" to findBugs.runners.list(root),
                        // The agent's pending runner proposals ride along.
                        "proposals" to findBugs.proposals(),
                    ),
                )
            }
            // An agent proposes a runner, by name or as a draft.
            post("/api/find-bugs/runners/propose") {
                val proposed = call.body(RunnerRequest::class.java, 100_000)
                val root = root(proposed.root)
                val draft = proposed.draft
                // A draft takes precedence over a runner name. With neither, the propose gets an
                // empty name.
                call.json(
                    if (draft == null) findBugs.propose(root, proposed.runner.orEmpty())
                    else findBugs.propose(root, draft),
                )
            }
            // Start the selected runner.
            post("/api/find-bugs/runners/start") {
                val start = call.body(RunnerRequest::class.java)
                val root = root(start.root)
                // A missing runner name is passed on as an empty string, not null.
                call.json(findBugs.runners.start(root, start.runner.orEmpty()))
            }
            post("/api/find-bugs/runners/stop") {
                val stop = call.body(RunnerRequest::class.java)
                val root = root(stop.root)
                call.json(findBugs.runners.stop(root, stop.runner.orEmpty()))
            }
            // The panel's answer to a runner proposal.
            post("/api/find-bugs/runners/answer") {
                val answer = call.body(AnswerRequest::class.java)
                call.json(mapOf("answered" to findBugs.answer(answer.id, answer.accept)))
            }
            // What the chosen web engine needs set up.
            get("/api/find-bugs/setup") { call.json(setup.needs(WebEngine.of(call.request.queryParameters["web"]))) }
            // Install one part of the setup, streaming its progress.
            post("/api/find-bugs/setup/install") {
                val id = call.body(DismissRequest::class.java).id
                val web = WebEngine.of(call.request.queryParameters["web"])
                // A bad id fails here with an ordinary error status. Once the stream is open, its
                // response status has already been sent.
                setup.check(id) // checked before the stream opens
                call.sse { setup.installEvents(id, web, this) }
            }
            post("/api/find-bugs/run") {
                runRequest(this@FindBugsController)
            }
            // Stop an in-flight run by its run id.
            post("/api/find-bugs/runs/stop") {
                root()
                call.json(mapOf("stopped" to findBugs.stop(call.body(DismissRequest::class.java).id)))
            }
            // A run's verdict by its id. With a wait (in seconds, at most 600) the call
            // waits that long for the verdict.
            get("/api/find-bugs/runs/result") {
                root(call.request.queryParameters["root"])
                val id = call.request.queryParameters["id"].orEmpty()
                // A missing or non-numeric wait counts as 0, and the value is clamped, so "-5"
                // gives 0 seconds and "900" gives 600.
                val wait = (call.request.queryParameters["wait"]?.toLongOrNull() ?: 0L)
                    .coerceIn(0L, 600L).seconds
                call.json(
                    shown(
                        findBugs.result(id, wait) ?: throw FindBugsException(
                            404,
                            "No run has the id $id. A run stopped before its verdict is not kept: " +
                                "run the test again.",
                        ),
                    ),
                )
            }
            // The kept evidence of one run.
            get("/api/find-bugs/runs/one") {
                root()
                val id = call.request.queryParameters["id"].orEmpty()
                // A zero wait reads only what is already kept and never blocks for a verdict.
                val evidence = findBugs.result(id, Duration.ZERO)?.evidence
                    ?: throw FindBugsException(404, "That run is no longer kept.")
                call.json(shown(evidence))
            }
            // The tail of a run's console log, read on the IO dispatcher.
            get("/api/find-bugs/runs/log") {
                root()
                val id = call.request.queryParameters["id"].orEmpty()
                val verdict = findBugs.result(id, Duration.ZERO)
                // Only a log under this service's data folder is read.
                val log = verdict?.evidence?.log?.let { Path.of(it) }?.takeIf { it.startsWith(data) }
                    ?: throw FindBugsException(404, "That run kept no console.")
                // runInterruptible keeps the blocking read off the request's dispatcher and
                // interrupts it if the call is cancelled.
                call.json(runInterruptible(Dispatchers.IO) { tail(log) })
            }
            get("/api/find-bugs/screen") {
                screen()
            }
            // The folder's requirements.
            get("/api/find-bugs/requirements") {
                val root = root(call.request.queryParameters["root"])
                call.json(requirements().list(root))
            }
            post("/api/find-bugs/requirements") {
                val added = call.body(RequirementRequest::class.java, 300_000)
                val root = root(added.root)
                // When both are sent, the file wins and the text is ignored.
                val requirement = when {
                    added.file != null -> requirements().addFile(root, added.file, added.title)
                    added.text != null -> requirements().addText(root, added.text, added.title)
                    else -> throw FindBugsException(
                        400,
                        "A requirement is a `file` of the folder or pasted `text`.",
                    )
                }
                call.json(requirement)
            }
            post("/api/find-bugs/requirements/remove") {
                val root = root()
                val removed = requirements().remove(root, call.body(DismissRequest::class.java).id)
                call.json(mapOf("removed" to removed))
            }
            get("/api/find-bugs/hunts") {
                val root = root()
                call.json(findBugs.huntList(root))
            }
            // The folder's hunt: the current one when no root is asked, else the agent's.
            get("/api/find-bugs/hunts/current") {
                val asked = call.request.queryParameters["root"]
                val root = root(asked)
                // Only a missing root parameter selects the current hunt. A present but empty one
                // still counts as asked.
                val hunt = if (asked == null) findBugs.currentHunt(root) else findBugs.agentsHunt(root)
                call.json(mapOf("hunt" to hunt))
            }
            get("/api/find-bugs/hunts/one") {
                val id = call.request.queryParameters["id"].orEmpty()
                val hunt = findBugs.hunt(root(), id)
                    ?: throw FindBugsException(404, "That hunt is no longer kept.")
                call.json(hunt)
            }
            // The folder's remembered facts, and saving new ones.
            get("/api/find-bugs/knowledge") { call.json(findBugs.facts(root(call.request.queryParameters["root"]))) }
            post("/api/find-bugs/knowledge") {
                // This is the largest body limit among these routes, since many facts can be saved
                // in one request.
                val remembering = call.body(LearnRequest::class.java, 600_000)
                // Who made the memories follows the request: with no root they are the
                // person's notes, otherwise the agent's own record.
                val by = if (remembering.root == null) "person" else "agent"
                // Whatever source, times, use count or author the client sent are overwritten, so
                // a request cannot set them. Every saved fact starts with one use.
                val stamped = remembering.facts.map { fact ->
                    fact.copy(source = null, created = 0L, seen = 0L, uses = 1, by = by)
                }
                call.json(findBugs.learn(root(remembering.root), stamped, by))
            }
            // Forget a remembered fact by its key.
            post("/api/find-bugs/knowledge/forget") {
                val forgetting = call.body(ForgetRequest::class.java)
                call.json(mapOf("forgotten" to findBugs.forget(root(forgetting.root), forgetting.key)))
            }
            post("/api/find-bugs/knowledge/prune") {
                call.json(mapOf("forgotten" to findBugs.prune(root())))
            }
            // Plan a hunt's checks.
            post("/api/find-bugs/hunts/plan") {
                val plan = call.body(PlanRequest::class.java, 200_000)
                call.json(findBugs.plan(root(plan.root), plan.checks))
            }
            post("/api/find-bugs/hunts/skip") {
                val skip = call.body(SkipRequest::class.java)
                call.json(findBugs.skip(root(skip.root), skip.check, skip.why))
            }
            // The live feed of check events.
            get("/api/find-bugs/live") {
                call.sse(findBugs.events) { stream, event -> stream.send(event.type, shown(event)) }
            }
            post("/api/find-bugs/hunt") {
                startHunt(this@FindBugsController)
            }
            post("/api/find-bugs/skills/check") { checkSkills(controller = this@FindBugsController) }
            get("/api/find-bugs/picture") {
                val file = readPicture(call.request.queryParameters["path"])
                if (file == null) call.respond(HttpStatusCode.NotFound) else call.bytes(200, file.first, file.second)
            }
        }
    }
}
