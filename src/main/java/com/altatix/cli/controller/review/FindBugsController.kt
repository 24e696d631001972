package com.altatix.cli.controller.review

import com.altatix.agent.AgentManager
import com.altatix.client.response.AgentEvent
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.findbugs.suite.TestFlow
import com.altatix.findbugs.target.LocalApp
import com.altatix.findbugs.target.LocalApps
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.json
import com.altatix.http.sse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * HTTP surface for the Find Bugs modal, served under [API].
 *
 * @param findBugs service layer.
 * @param setup what a web engine needs set up, and its install.
 * @param agents agent manager that runs the hunts.
 * @param tool writes the find-bugs launcher and gives the command that runs it.
 * @param data the data dir.
 * @param origins this server's own addresses, left out of the local apps.
 * @param port the review server's port.
 * @param writer deletes saved tests and applies suggested fixes, so either can be undone.
 * @param workspace resolves the workspace root at request time.
 * @param serving pid → process name of what serves from the given workspace. Defaults to an
 *   empty map.
 * @param switchTo checks out the named branch and gives the branch now checked out.
 */
class FindBugsController(
    internal val findBugs: FindBugs,
    internal val setup: SetupCheck,
    internal val agents: AgentManager,
    internal val tool: suspend () -> String,
    internal val data: Path,
    private val origins: () -> List<String>,
    private val port: Int,
    private val writer: CodeWriter,
    private val workspace: () -> Path?,
    internal val serving: suspend (Path) -> Map<Long, String> = { emptyMap() },
    internal val switchTo: suspend (String) -> String,
) {
    /**
     * All routes sit under /api/find-bugs. Several of them resolve the folder through root(), with
     * or without a root taken from the query or the body.
     */
    fun register(routes: Route) {
        with(routes) {
            get("/api/find-bugs/origins") { call.json(apps(call)) }
            get("/api/find-bugs/devices") { DevicesRoute()(this) }
            get("/api/find-bugs/targets") { call.json(coroutineScope { OverviewBlock(this@FindBugsController, this@get)(this) }) }
            get("/api/find-bugs/apps/live") {
                // Stream the local apps as they come and go.
                val folder = workspace()
                // This server's own port is always avoided, along with what the request asks to
                // avoid.
                val apps = LocalApps.watch(
                    workingDirectory = folder,
                    origins = origins,
                    avoid = setOf(port) + asking(call),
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
                val filed = call.body(IssueRequest::class.java, 200_000)
                val root = root(filed.root)
                call.json(findBugs.report(root, filed.report))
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
                call.sse { FindBugsInstallHandler(this@FindBugsController, id, web, this@post)(this) }
            }
            post("/api/find-bugs/run") {
                RunRequestHandler(this@FindBugsController)(this)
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
                    .coerceIn(0L, MAX_WAIT).seconds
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
                FramesRoute(this@FindBugsController, this)()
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
                huntPost(this)
            }
            post("/api/find-bugs/skills/check") { checkSkill(this) }
            get("/api/find-bugs/picture") {
                val file = readPicture(call.request.queryParameters["path"])
                if (file == null) call.respond(HttpStatusCode.NotFound) else call.bytes(200, file.first, file.second)
            }
        }
    }

    /** How the agent's turn ended: interrupted with the last error's message if one came, else finished. */
    internal suspend fun ended(events: Flow<Pair<Int, AgentEvent>>): HuntEnd {
        val failure = Ref.ObjectRef<String?>()
        events.collect(EndedFailureCollector(failure))
        return failure.element?.let { HuntEnd("interrupted", it) } ?: HuntEnd("finished")
    }

    /**
     * The local apps for the workspace: this server's port, the loopback ports the browser asked
     * from, and whatever is serving from the workspace folder.
     */
    internal suspend fun apps(call: ApplicationCall): List<LocalApp> {
        val root = workspace()
        // The set keeps this server's port once even if the browser asked from it too.
        return LocalApps.find(root, origins(), setOf(port) + asking(call), if (root != null) serving(root) else emptyMap())
    }

    /** The loopback ports named by the browser's Origin and Referer headers. */
    private fun asking(call: ApplicationCall): List<Int> = buildList {
        for (sent in listOfNotNull(call.request.headers["Origin"], call.request.headers["Referer"])) {
            val uri = runCatching { URI(sent) }.getOrNull()?.takeIf { it.host in LOOPBACK } ?: continue
            // URI.port is -1 when the header names no port, so such headers add nothing.
            add(uri.port.takeIf { it > 0 } ?: continue)
        }
    }

    /**
     * The last 1 MiB of a run's console, together with how many bytes before it were left out.
     */
    private fun tail(log: Path): Map<String, Any?> {
        return try {
            Files.newByteChannel(log).use { channel ->
                val size = channel.size()
                // For a 3 MiB log, reading starts at 2 MiB and "omitted" is 2097152; logs of 1 MiB
                // or less are read whole from 0.
                val from = (size - LOG_BYTES).coerceAtLeast(0)
                channel.position(from)
                // The window is at most 1 MiB, so the Int conversion cannot overflow.
                val buffer = ByteBuffer.allocate((size - from).toInt())
                // One read may fill only part of the buffer, so reading repeats until the buffer
                // is full or the end is reached.
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) Unit
                // The cut can split a multi-byte character, which then decodes as a replacement
                // character.
                mapOf("text" to String(buffer.array(), StandardCharsets.UTF_8), "omitted" to from)
            }
        } catch (e: IOException) {
            throw FindBugsException(HttpStatusCode.NotFound.value, "That run's console can no longer be read.")
        }
    }

    /** The kept requirements, or a 503 where none are configured. */
    private fun requirements(): Requirements =
        findBugs.requirements ?: throw FindBugsException(503, "Requirements are not kept in this build.")

    /** The listed issue, its suggested fix guaranteed alongside it, else a typed failure. */
    private suspend fun suggested(root: Path, id: String): BugIssue {
        val issue = findBugs.issue(root, id) ?: throw FindBugsException(404, "That bug is no longer listed.")
        if (issue.fix == null) throw FindBugsException(HttpStatusCode.BadRequest.value, "This bug has no suggested fix.")
        return issue
    }

    /**
     * Undoes the given edits in reverse order. Best-effort: an edit that cannot be undone does
     * not stop the rest. True only if every edit was undone.
     */
    private suspend fun takeBack(made: List<String>): Boolean {
        var ok = true
        for (id in made.asReversed()) {
            try {
                writer.undo(id)
            } catch (e: CodeWriterException) {
                // Only CodeWriterException is absorbed; any other exception stops the remaining
                // undos.
                ok = false
            }
        }

        return ok
    }

    /**
     * Reads the skills at the reported paths. A path that is blank or does not read as a skill is
     * dropped rather than failing the request.
     */
    internal suspend fun ownSkills(root: Path, paths: List<String>): List<OwnSkill> =
        runInterruptible(Dispatchers.IO) {
            paths.mapNotNull { given ->
                val file = skillPath(root, given) ?: return@mapNotNull null
                try {
                    OwnSkill.read(file)
                } catch (e: IllegalArgumentException) {
                    null
                } catch (e: IOException) {
                    null
                }
            }
        }

    /**
     * Resolves a reported path against the workspace, or against the home folder when it is `~`
     * or starts with `~/`. Null when the path is blank or leads outside that folder.
     */
    internal fun skillPath(root: Path, given: String): Path? {
        val trimmed = given.trim()
        if (trimmed.isEmpty()) return null
        // A form like "~user" is not treated as home and resolves inside the workspace.
        val base = if (trimmed == "~" || trimmed.startsWith("~/")) {
            Path.of(System.getProperty("user.home"))
        } else {
            root
        }
        // "~" leaves an empty path, which resolves to the home folder itself; "~/x" leaves "x".
        // Workspace paths are used as trimmed, so an absolute one only passes if it lies inside
        // the workspace.
        val relative = if (base === root) trimmed else trimmed.removePrefix("~").removePrefix("/")
        val baseDir = base.toAbsolutePath().normalize()
        val resolved = baseDir.resolve(relative).toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so /a/bc does not count as inside /a/b,
        // and any ".." that climbs out of the base yields null.
        return resolved.takeIf { it.startsWith(baseDir) }
    }

    /** The open folder, or the folder a caller named when it is the open one. */
    internal suspend fun root(asked: String? = null): Path {
        val open = workspace() ?: throw FindBugsException(409, "Open a folder to find bugs in it.")
        if (asked == null) return open
        // Real paths are compared so a relative or symlinked spelling of the open folder still
        // matches; a path that cannot be resolved counts as different and ends in 409.
        val same = runInterruptible(Dispatchers.IO) {
            try {
                Path.of(asked).toRealPath() == open.toRealPath()
            } catch (e: IOException) {
                false
            }
        }
        if (!same) {
            throw FindBugsException(409, "Another folder is open in the app.")
        }
        return open
    }

    /// Pictures only become URLs through the served endpoint, and only while the
    /// file still lives under the data root. Anything else is dropped.
    internal fun shown(event: CheckEvent): CheckEvent {
        val url = pictureUrl(event.picture)
        val fullUrl =
            url?.let { if (event.frame == null) it else "$it&frame=${event.frame}" }
        return event.copy(
            picture = fullUrl,
            pictures = event.pictures.mapNotNull { pictureUrl(it) },
            issue = event.issue?.let { shown(it) },
        )
    }

    private fun shown(test: TestFlow): TestFlow = test.copy(last = test.last?.let { shown(it) })

    private fun shown(run: RunEvidence): RunEvidence =
        run.copy(pictures = run.pictures.mapNotNull { pictureUrl(it) })

    private fun shown(issue: BugIssue): BugIssue =
        issue.copy(pictures = issue.pictures.mapNotNull { pictureUrl(it) })

    private fun pictureUrl(local: String?): String? {
        val path = local?.let(Path::of) ?: return null
        if (!path.startsWith(data)) {
            return null
        }
        val relative = data.relativize(path).toString()
        // Separators are escaped too, e.g. "runs/x/1.png" becomes "path=runs%2Fx%2F1.png".
        return "/api/find-bugs/picture?path=${URLEncoder.encode(relative, StandardCharsets.UTF_8)}"
    }

    private suspend fun readPicture(relative: String?): Pair<String, ByteArray>? =
        runInterruptible(Dispatchers.IO) {
            if (relative == null) return@runInterruptible null
            val path = runCatching { Path.of(relative) }.getOrNull() ?: return@runInterruptible null
            // Only a relative path shaped runs/<uuid>/... passes, and any "." or ".." segment that
            // normalize would remove is refused.
            if (
                path.isAbsolute ||
                path.nameCount < 3 ||
                path != path.normalize() ||
                path.getName(0).toString() != "runs"
            ) {
                return@runInterruptible null
            }
            // The UUID is parsed only to check the second segment; its value is unused.
            runCatching { UUID.fromString(path.getName(1).toString()) }.getOrNull()
                ?: return@runInterruptible null
            // The type comes from the extension alone; anything but jpg or png yields null.
            val type =
                when (path.fileName.toString().substringAfterLast('.')) {
                    "jpg" -> "image/jpeg"
                    "png" -> "image/png"
                    else -> return@runInterruptible null
                }
            // subpath(0, 2) is the run folder, runs/<uuid>.
            val run = data.resolve(path.subpath(0, 2))
            val image =
                runCatching {
                        // Real paths resolve symlinks, so the run folder must truly lie under the
                        // data root and the image truly inside that run folder before any bytes
                        // are read.
                        val actualRun = run.toRealPath()
                        val actualImage = data.resolve(path).toRealPath()
                        if (
                            actualRun.startsWith(data.toRealPath()) &&
                                actualImage.startsWith(actualRun) &&
                                Files.isRegularFile(actualImage)
                        ) {
                            actualImage
                        } else {
                            null
                        }
                    }
                    .getOrNull() ?: return@runInterruptible null
            type to Files.readAllBytes(image)
        }

    /** What a run asks for. */
    data class FlowRequest(
        val path: String? = null,
        val source: String? = null,
        val device: String? = null,
        val root: String? = null,
        val wait: Long? = null,
        val files: List<String> = emptyList(),
        val check: String? = null,
    )

    private data class PlanRequest(
        val root: String? = null,
        val checks: List<Check> = emptyList(),
    )

    private data class SkipRequest(
        val root: String? = null,
        val check: String = "",
        val why: String = "",
    )

    private data class RequirementRequest(
        val file: String? = null,
        val text: String? = null,
        val title: String? = null,
        val root: String? = null,
    )

    private data class IssueRequest(
        val root: String? = null,
        val report: IssueReport = IssueReport(),
    )

    private data class LearnRequest(
        val root: String? = null,
        val facts: List<Fact> = emptyList(),
    )

    private data class ForgetRequest(
        val root: String? = null,
        val key: String = "",
    )

    private data class DismissRequest(
        val id: String = "",
    )

    private data class TestPathRequest(
        val path: String = "",
    )

    /**
     * Runner and draft are both nullable, so a request may carry either, both or neither.
     */
    private data class RunnerRequest(
        val root: String? = null,
        val runner: String? = null,
        val draft: RunnerDraft? = null,
    )

    /*
     * [accept] is true for Enter / the Accept action and false for Escape.
     */
    private data class AnswerRequest(val id: String = "", val accept: Boolean = false)

    /**
     * Every field has a default, so an empty request is valid. Unset fields read as null, false or
     * an empty list.
     */
    data class HuntRequest(
        val ask: String? = null,
        val sessionId: String? = null,
        /*
         * provider / model / effort the session picks for itself.
         */
        val provider: String? = null,
        val model: String? = null,
        val effort: String? = null,
        /*
         * The agent's permission mode.
         */
        val mode: String? = null,
        /*
         * The ref the changes are looked at from; head is the ref they end at.
         */
        val base: String? = null,
        val head: String? = null,
        /*
         * The engine web tests are written for: Playwright, or Maestro.
         */
        val web: String? = null,
        /* True when [web] above is meant to overwrite the remembered choice; false leaves it alone. */
        val webChanged: Boolean = false,
        /*
         * The pull request to review, or null.
         */
        val pr: HuntScope.PullRequest? = null,
        /*
         * Look at the changes in the working tree.
         */
        val changes: Boolean = false,
        /*
         * Repositories to include on this run, by name.
         */
        val named: List<String> = emptyList(),
        /*
         * Continue the previous run.
         */
        val resume: Boolean = false,
        /*
         * A test to rewrite instead of a fresh hunt, or null.
         */
        val rewrite: RewriteRequest? = null,
        /*
         * `fill` to learn the app, `refresh` to check what is known of it.
         */
        val knowledge: String? = null,
        /*
         * The lenses left out of this hunt.
         */
        val lensesOff: List<String> = emptyList(),
        /*
         * Additional skill files to layer onto this hunt alone.
         */
        val skills: List<String> = emptyList(),
    )

    /*
     * One skill file to validate; [path] names the file.
     */
    data class SkillCheckRequest(val path: String = "")

    /*
     * A rewrite: `test` names the test to rewrite and `run` what to run again after it.
     */
    data class RewriteRequest(val test: String = "", val run: String? = null)

    companion object {
        /**
         * Private, so only this controller builds paths from this prefix.
         */
        private const val API = "/api/find-bugs"

        /** Hostnames that map to the local machine. */
        val LOOPBACK = setOf("localhost", "127.0.0.1", "[::1]")

        /** Allowed shape for a device id: 1 to 128 letters, digits, '.', '_', ':' or '-'. */
        val DEVICE = Regex("[A-Za-z0-9._:-]{1,128}")

        /**
         * 1_048_576 is 1 MiB, that is 1024 × 1024 bytes, kept as a Long.
         */
        private const val LOG_BYTES = 1_048_576L

        /**
         * MIN_WAIT and MAX_WAIT bound a wait value from 10 to 600; keep MIN_WAIT no greater than
         * MAX_WAIT so the range stays non-empty.
         */
        internal const val MIN_WAIT = 10L
        internal const val MAX_WAIT = 600L
    }
}
