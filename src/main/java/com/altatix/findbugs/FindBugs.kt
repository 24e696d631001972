/*
 * Serves the Find Bugs features to the app. Reads and changes go to per-folder stores under data
 * on the IO dispatcher, while runs execute in the shared scope. A run stays in running from its
 * start until it completes. Its events go both to the caller's flow and to the live feed, and
 * agent runs are written into the current hunt once they end. Proposals wait in asked until
 * answered; Runners keeps runner commands on disk and the processes it started in memory.
 */
package com.altatix.findbugs

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.RunLive
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueBook
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.Knowledge
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.run.TestStamp
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.suite.TestFlow
import com.altatix.findbugs.suite.TestSuite
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.runner.Runner
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/** A runner the agent asked for, waiting for the person's answer. */
data class RunnerProposal(val id: String, val root: String, val runner: String?, val draft: RunnerDraft?)

/**
 * The Find Bugs service of the app: runs, hunts, issues, knowledge and runners of the open folder,
 * kept under [data] in step with the `find-bugs` command, which keeps the same files.
 */
class FindBugs(
    private val data: Path,
    runner: Runner,
    distribution: () -> Path?,
    specs: (SpecRun) -> Flow<SpecEvent>,
    private val scope: CoroutineScope,
) {
    private val history = RunHistory(data)
    private val hunts = HuntBook(data)
    private val book = IssueBook(data, history)
    private val knowledge = Knowledge(data, history)
    private val maestro = MaestroChecks(runner, data, distribution)
    private val playwright = PlaywrightChecks(specs, history, data)
    private val project = ProjectEngine(runner, history, data)
    /**
     * Keyed by run id. An entry exists only while its job is unfinished, which is how result and
     * stop tell a live run from a finished one.
     */
    private val running = ConcurrentHashMap<String, Deferred<RunEvidence>>()
    private val asked = ConcurrentHashMap<String, RunnerProposal>()
    /**
     * The buffer lets emit return without waiting on slow collectors until 256 events are queued;
     * with no collector at all, events are dropped.
     */
    private val live = MutableSharedFlow<CheckEvent>(extraBufferCapacity = 256)
    val requirements: Requirements? = Requirements(data)
    val runners = Runners(data)
    val events: Flow<CheckEvent> = live

    suspend fun tests(root: Path): List<TestFlow> = io { TestSuite.flows(root, history) }

    suspend fun issues(root: Path): List<BugIssue> = io { book.list(root).filter { it.state != "DISMISSED" } }

    suspend fun issue(root: Path, id: String): BugIssue? = issues(root).firstOrNull { it.id == id }

    suspend fun report(root: Path, report: IssueReport): BugIssue = io { book.add(root, report) }

    /** Records the edits a fix wrote; none means the fix was taken back. */
    suspend fun fixed(root: Path, id: String, edits: List<String>): BugIssue? = io {
        // An empty edit list reopens the issue, and a non-empty one marks it FIXED. When the issue
        // has no fix, fix stays null and only the state changes.
        book.change(root, id) { it.copy(fix = it.fix?.copy(applied = edits), state = if (edits.isEmpty()) "OPEN" else "FIXED") }
    }

    suspend fun dismiss(root: Path, id: String) {
        io { book.change(root, id) { it.copy(state = "DISMISSED") } } ?: throw FindBugsException(404, "That bug is no longer listed.")
    }

    fun proposals(): List<RunnerProposal> = asked.values.toList()

    /**
     * Naming an existing runner proposes starting it without a draft. The proposal gets a fresh
     * random id, and the current runner list is returned.
     */
    fun propose(root: Path, name: String): List<AppRunner> {
        if (runners.list(root).none { it.name == name }) throw FindBugsException(404, "The folder has no runner named $name.")
        return proposed(RunnerProposal(UUID.randomUUID().toString(), root.toString(), name, null), root)
    }

    fun propose(root: Path, draft: RunnerDraft): List<AppRunner> {
        if (draft.name.isBlank() || draft.command.isBlank()) throw FindBugsException(400, "A runner needs a name and a command.")
        return proposed(RunnerProposal(UUID.randomUUID().toString(), root.toString(), draft.name, draft), root)
    }

    private fun proposed(proposal: RunnerProposal, root: Path): List<AppRunner> {
        asked[proposal.id] = proposal
        return runners.list(root)
    }

    /** An accepted proposal keeps its draft and starts the runner. */
    fun answer(id: String, accept: Boolean): Boolean {
        // remove makes an answer one-shot: a second answer, or an unknown id, returns false and
        // does nothing.
        val proposal = asked.remove(id) ?: return false
        if (accept) {
            val root = Path.of(proposal.root)
            // The draft is saved before start so that start finds the runner by name.
            proposal.draft?.let { runners.save(root, it) }
            runners.start(root, proposal.runner.orEmpty())
        }
        return true
    }

    /** The plan's line ids named in [check]; an id the plan lacks is refused. */
    fun lines(root: Path, check: String?): List<String> {
        // For example, " a, b,,a" yields [a, b]: the text is split on commas, trimmed, empties are
        // dropped and duplicates removed. Null or blank gives an empty list, which always passes.
        // With no current plan, every named id is unknown.
        val ids = check.orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        val plan = hunts.current(root)
        val unknown = ids.filter { plan?.check(it) == null }
        if (unknown.isNotEmpty()) throw FindBugsException(404, "The plan has no line ${unknown.joinToString()}. Write the plan with `plan` first.")
        return ids
    }

    /**
     * Starts a run and streams it: "started", then "result" with its verdict, or "running" when it
     * outlasts [wait], or "stopped". Runs by the agent are recorded in the hunt.
     */
    fun run(root: Path, test: TestRef, device: String?, wait: Duration?, check: String?, by: String): Flow<CheckEvent> = flow {
        // Lines are checked before anything starts, so an agent naming an unknown line fails the
        // flow with no run created. Other callers never tie runs to lines.
        var ids = if (by == "agent") lines(root, check) else emptyList()
        val id = UUID.randomUUID().toString()
        // The run executes in the service's scope, not the collector's, so it goes on after the
        // caller stops waiting or stops collecting.
        val job = scope.async(Dispatchers.IO) {
            val run = execute(root, test, device, id)
            // Without named lines an agent's run counts for the plan's lines of its flow and files, as the CLI's does.
            if (by == "agent" && ids.isEmpty()) ids = hunts.current(root)?.linesFor(run.flow, (test as? TestRef.Project)?.files.orEmpty())?.map { it.id }.orEmpty()
            // The first line id, if any, is stamped on the run and the run is saved to history;
            // e.g. ids [c2, c5] stamp check c2.
            ids.firstOrNull()?.let { run.copy(check = it).also(history::save) } ?: run
        }
        running[id] = job
        job.invokeOnCompletion { running.remove(id) }
        scope.launch {
            // runCatching turns a cancelled job into null, and then nothing is recorded or sent to
            // the live feed.
            val end = runCatching { job.await() }.getOrNull() ?: return@launch
            // Recording happens after await, so it sees ids as set inside the job, including lines
            // taken from the flow.
            if (by == "agent") record(root, end, ids, TestStamp.of(root, test))
            live.emit(CheckEvent("result", id, evidence = end))
        }
        started(id).also { emit(it) }
        // A null wait means waiting until the job finishes. Otherwise ended is false when the
        // timeout fires first; e.g. a wait of 30s on a two-minute run gives "running".
        val ended = if (wait == null) true.also { job.join() } else withTimeoutOrNull(wait) { job.join() } != null
        emit(
            when {
                !ended -> CheckEvent("running", id, text = "The run goes on; ask for its result by its id.")
                // isCancelled is checked before await, since awaiting a cancelled job would throw
                // instead of giving a result.
                job.isCancelled -> CheckEvent("stopped", id, text = "The run was stopped.")
                else -> CheckEvent("result", id, evidence = job.await())
            },
        )
    }

    private suspend fun started(id: String) = CheckEvent("started", id).also { live.emit(it) }

    /**
     * Saved files and drafts are routed by what TestRef and SpecHeader say of them: specs go to
     * Playwright, flows to Maestro. Anything else goes to the project engine with a Live feed.
     */
    private suspend fun execute(root: Path, test: TestRef, device: String?, id: String): RunEvidence = try {
        when {
            test is TestRef.Saved && TestRef.spec(test.path) -> playwright.run(root, MaestroFlow.File(test.path), id)
            test is TestRef.Saved && TestRef.flow(test.path) -> maestro.runWhereItBelongs(root, MaestroFlow.File(test.path), device, id)
            test is TestRef.Draft && SpecHeader.looksLikeSpec(test.source) -> playwright.run(root, MaestroFlow.Draft(test.source), id)
            test is TestRef.Draft -> maestro.runWhereItBelongs(root, MaestroFlow.Draft(test.source), device, id)
            else -> project.run(root, test, device, Live(id), id)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that stop still cancels. Every other failure becomes a
        // BLOCKED run saved to history, so the run still gets a recorded verdict.
        throw e
    } catch (e: Exception) {
        RunEvidence(id = id, root = root.toString(), status = CheckStatus.BLOCKED, error = e.message ?: e.toString())
            .also { history.save(it) }
    }

    private fun record(root: Path, run: RunEvidence, ids: List<String>, stamp: String) {
        val plan = hunts.current(root)
        // checks is filled only when several lines were named. The level is the first named line's
        // level in the plan, else the level of the run's engine, or Maestro when there is none.
        hunts.add(root, HuntEntry.Ran(
            check = ids.firstOrNull(), checks = if (ids.size > 1) ids else emptyList(), run = run.id,
            level = ids.firstNotNullOfOrNull { plan?.check(it)?.level } ?: (run.engine ?: Engine.MAESTRO).level,
            flow = run.flow, engine = run.engine, status = run.status, error = run.error, failures = run.failures,
            source = "agent", startedAt = run.startedAt, ts = stamp,
        ))
    }

    /**
     * Cancelling completes the job, which removes it from running; an unknown or finished id gives
     * false.
     */
    fun stop(runId: String): Boolean = running[runId]?.let { it.cancel(); true } ?: false

    /** The run's verdict, waiting up to [wait] for one still going; null when no run has that id. */
    suspend fun result(id: String, wait: Duration): CheckEvent? {
        // Waits only for a run still in running, and for at most wait. A finished run is looked up
        // in history, and a run missing there gives null.
        running[id]?.let { job -> withTimeoutOrNull(wait) { job.join() } }
        if (running.containsKey(id)) return CheckEvent("running", id, text = "The run goes on.")
        return io { history.find(id) }?.let { CheckEvent("result", id, evidence = it) }
    }

    /**
     * Only the folder's current hunt is kept, so this list has zero or one entries and the lookups
     * below filter that one hunt.
     */
    suspend fun huntList(root: Path): List<Hunt> = listOfNotNull(currentHunt(root))

    suspend fun currentHunt(root: Path): Hunt? = io { hunts.current(root) }

    suspend fun agentsHunt(root: Path): Hunt? = currentHunt(root)

    suspend fun hunt(root: Path, id: String): Hunt? = currentHunt(root)?.takeIf { it.id == id }

    suspend fun huntOf(root: Path, session: String): Hunt? = currentHunt(root)?.takeIf { session in it.sessions }

    /** A new hunt for the agent's session, in place of the folder's current one. */
    suspend fun startHunt(root: Path, said: String?, session: String): Hunt? = io {
        // The new hunt replaces the folder's current one, whichever session it belonged to.
        hunts.changed(root) { Hunt(UUID.randomUUID().toString(), root.toString(), sessions = listOf(session), said = listOfNotNull(said), startedAt = System.currentTimeMillis()) }
    }

    /** The session's hunt, with what was said now; null when the session has none. */
    suspend fun continueHunt(root: Path, session: String, said: String?): Hunt? = io {
        // Only a session listed in the hunt can continue it; continuing adds what was said and
        // clears any recorded end.
        hunts.changed(root) { hunt -> hunt?.takeIf { session in it.sessions }?.let { it.copy(said = it.said + listOfNotNull(said), end = null) } }
    }

    /** Follows the agent's turn in the background and keeps how it ended. */
    fun turn(root: Path, huntId: String, ended: suspend () -> HuntEnd) {
        // ended runs in the service's scope, so the caller does not wait. Its failure is kept as
        // an "interrupted" end with the message, while cancellation propagates.
        scope.launch {
            val end = try {
                ended()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                HuntEnd("interrupted", e.message)
            }
            // The end is written only if the folder's hunt is still huntId; a hunt started in the
            // meantime is returned unchanged.
            io { hunts.changed(root) { hunt -> hunt?.takeIf { it.id == huntId }?.copy(end = end) ?: hunt } }
        }
    }

    suspend fun plan(root: Path, checks: List<Check>): Hunt = io { hunts.plan(root, checks) }

    suspend fun skip(root: Path, check: String, why: String): Hunt = io { hunts.skip(root, check, why) }

    suspend fun facts(root: Path): List<KnownFact> = io { knowledge.list(root) }

    suspend fun learn(root: Path, facts: List<Fact>, by: String): List<KnownFact> = io { knowledge.learn(root, facts, by) }

    suspend fun forget(root: Path, key: String): Boolean = io { knowledge.forget(root, key) }

    /** Forgets the facts whose run no longer passes. */
    suspend fun prune(root: Path): Int = io { knowledge.list(root).filter { it.state == "DOUBTED" }.count { knowledge.forget(root, it.fact.key) } }

    /**
     * runInterruptible moves blocking file work off the caller's dispatcher and interrupts it if
     * the coroutine is cancelled.
     */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    /** A project run's output, told to those watching the live feed. */
    private inner class Live(private val id: String) : RunLive {
        override suspend fun started(id: String, platform: String, device: String?) {
            started(id)
        }

        override suspend fun output(text: String) {
            live.emit(CheckEvent("output", id, text = text))
        }

        override suspend fun screen(picture: String, frame: Int) = Unit

        override suspend fun steps(steps: List<FlowStep>) = Unit

        override suspend fun picture(path: String) = Unit

        override fun watched(): Boolean = false
    }
}

/** The folder's saved runners, in `<data>/runners/<folder key>.json`; started ones are this app's processes. */
class Runners(private val data: Path) {
    private val processes = ConcurrentHashMap<String, Process>()

    /**
     * The shutdown hook ends every runner this instance started, and its child processes, when the
     * JVM exits.
     */
    init {
        // Like the apps started from the Run panel, these end with the program.
        Runtime.getRuntime().addShutdownHook(Thread { processes.values.forEach(::end) })
    }

    fun list(root: Path): List<AppRunner> = saved(root).map { draft ->
        val on = processes[key(root, draft.name)]?.isAlive == true
        AppRunner(draft.name, draft.name, if (on) "RUNNING" else "STOPPED", draft.url, draft.command)
    }

    /**
     * The shared Stored lock serializes the read-modify-write of the runner file. A draft with an
     * existing name replaces the old one and moves to the end.
     */
    fun save(root: Path, draft: RunnerDraft) = synchronized(Stored.lock) {
        Stored.write(file(root), saved(root).filter { it.name != draft.name } + draft)
    }

    fun start(root: Path, name: String): List<AppRunner> {
        val draft = saved(root).firstOrNull { it.name == name } ?: throw FindBugsException(404, "The folder has no runner named $name.")
        // compute keeps a live process under the same key and starts a new one otherwise, so
        // starting twice never runs two copies. The command runs through sh -c in cwd resolved
        // against the folder, with the draft's env added and all output discarded.
        processes.compute(key(root, name)) { _, before ->
            before?.takeIf { it.isAlive } ?: ProcessBuilder("sh", "-c", draft.command).directory(root.resolve(draft.cwd).toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .also { it.environment().putAll(draft.env) }.start()
        }
        return list(root)
    }

    fun stop(root: Path, name: String): List<AppRunner> {
        processes.remove(key(root, name))?.let(::end)
        return list(root)
    }

    private fun end(process: Process) {
        // Children are destroyed first, since destroying the shell alone can leave the command it
        // launched still running.
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    private fun saved(root: Path): List<RunnerDraft> = Stored.readList(file(root), RunnerDraft::class.java)

    /**
     * A NUL character separates folder and name, so the same runner name in two folders gets two
     * keys.
     */
    private fun key(root: Path, name: String) = "$root\u0000$name"

    private fun file(root: Path): Path = data.resolve("runners").resolve(Stored.key(root))
}
