/*
 * Drives JDI sessions for runs started through Runner. start launches a configuration with the
 * listener's JAVA_TOOL_OPTIONS, and attach turns each JVM that connects into a Session, installs
 * its breakpoint and exception requests, and routes its events to handle. handle filters the hits,
 * and hit appends a snapshot to the session's recording. For stops that hold, hit then registers a
 * Pause and throws JvmListener.Hold instead of returning. Pauses are addressed as p3, frames as
 * p3:0, and expandable values as r-ids in refs. Every change to saved settings rewrites state.json
 * and reinstalls requests in all live sessions, and state flows publish each change.
 */
package com.altatix.debugger

import com.altatix.assistant.JsonFiles
import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugSnapshot
import com.altatix.client.response.FrameResponse
import com.altatix.client.response.PausedResponse
import com.altatix.client.response.VariableResponse
import com.altatix.runner.Runner
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.Location
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ReferenceType
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.Event
import com.sun.jdi.event.ExceptionEvent
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.type.TypeReference

/**
 * Debugs the JVMs of runs over JDI: a configuration is started with a JDWP agent that connects
 * back to this program. Breakpoints, the mute switch and the exception policy are kept in
 * `state.json`, ended sessions' recordings in `history.json`, under [dir].
 */
class DebugManager(
    dir: Path,
    private val runner: Runner,
    private val symbols: SymbolLocator,
    private val files: suspend () -> List<String>,
) {
    /**
     * The persisted settings. update always replaces the whole object rather than editing it.
     */
    private data class Saved(
        val breakpoints: List<BreakpointResponse> = emptyList(),
        val muted: Boolean = false,
        val exceptions: ExceptionBreaks = ExceptionBreaks(),
    )

    private class Session(val id: String, val runId: String, val name: String, val vm: VirtualMachine) {
        @Volatile var state = "running"
        val info get() = DebugSessionResponse(id, runId, name, state)
    }

    /** A stopped thread; [all] when the whole JVM was suspended by a pause. */
    private class Pause(val session: Session, val thread: ThreadReference, val all: Boolean, val response: PausedResponse)

    private val store = JsonFiles(dir)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read without copying by many methods; only update assigns it.
     */
    private var saved = store.read("state.json", object : TypeReference<Saved>() {}) { Saved() }
    private val live = ConcurrentHashMap<String, Session>()
    /**
     * Keyed by pause ids "p<n>". An entry lives from pause until release or until its session
     * ends.
     */
    private val pauses = ConcurrentHashMap<String, Pause>()
    /**
     * Values the client may expand or set, keyed "r<n>". The whole map is cleared whenever any
     * pause is released, so ids from earlier pauses stop resolving.
     */
    private val refs = ConcurrentHashMap<String, ObjectReference>()
    /**
     * Recordings of live sessions only. ended moves each one into history.json.
     */
    private val recorded = ConcurrentHashMap<String, DebugRecordingResponse>()
    /**
     * Shared by pause ids and ref ids, so every number is unique across both, though neither
     * sequence is consecutive.
     */
    private val counter = AtomicLong()
    private val sessionState = MutableStateFlow<List<DebugSessionResponse>>(emptyList())
    private val breakpointState = MutableStateFlow(saved.breakpoints)
    private val pausedState = MutableStateFlow<List<PausedResponse>>(emptyList())
    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag. With no
     * collector, an emission is simply dropped.
     */
    private val recordingFlow = MutableSharedFlow<DebugRecordingResponse>(extraBufferCapacity = 64)

    val sessions: StateFlow<List<DebugSessionResponse>> = sessionState
    val paused: StateFlow<List<PausedResponse>> = pausedState
    val breakpointChanges: Flow<List<BreakpointResponse>> = breakpointState
    val recordingChanges: Flow<DebugRecordingResponse> = recordingFlow

    /** Starts configuration [id] with the agent and waits until its JVM has connected. */
    suspend fun start(id: String): DebugSessionResponse {
        // The listener can call attach before startProfiled returns, so attach blocks on this
        // future for up to 30 s until the run id is known.
        val runId = CompletableFuture<String>()
        val listener = JvmListener { vm -> attach(runId.get(30, TimeUnit.SECONDS), vm) }
        val run = try {
            // If the run cannot start, the listener is closed before the error propagates.
            runner.startProfiled(id, mapOf("JAVA_TOOL_OPTIONS" to listener.options))
        } catch (e: Exception) {
            listener.close()
            throw e
        }
        runId.complete(run.id)
        // The listener stays open for the JVMs the run starts later, until the run ends.
        scope.launch {
            // This completes once no unfinished run has this id, that is, when the run has ended
            // or is no longer listed.
            runner.runs.first { all -> all.none { it.id == run.id && it.endedAt == null } }
            listener.close()
        }
        // The call waits up to 20 s for a session of this run; a timeout gives null and then the
        // 504. Sessions are sorted by id, so the run's first JVM (id == runId) is the one
        // returned.
        return withTimeoutOrNull(20_000) { sessions.first { all -> all.any { it.runId == run.id } } }?.first { it.runId == run.id }
            ?: throw DebuggerException(504, "${run.name} started no JVM to debug; only Java runs can be debugged here.")
    }

    private fun attach(runId: String, vm: VirtualMachine) {
        // Counting only live sessions, the first JVM of run r1 gets "r1", the second "r1.2", the
        // third "r1.3".
        val n = sessionState.value.count { it.runId == runId }
        val id = if (n == 0) runId else "$runId.${n + 1}"
        // If the run cannot be looked up, the runId serves as the name.
        val name = runCatching { runner.run(runId).name }.getOrDefault(runId)
        val session = Session(id, runId, name, vm)
        live[id] = session
        // The recording starts empty at position 0; hit appends to it and ended stamps endedAt.
        recorded[id] = DebugRecordingResponse(id, id, name, System.currentTimeMillis(), null, 0, emptyList())
        // This class-prepare request lets handle place breakpoints on classes loaded later. JDK
        // classes are excluded through JvmListener.JDK.
        vm.eventRequestManager().createClassPrepareRequest().apply { JvmListener.JDK.forEach { addClassExclusionFilter(it) } }.on()
        // Requests are installed before events are followed, so hits from the first events are not
        // missed.
        install(session)
        JvmListener.follow(vm, { handle(session, it) }, { ended(session) })
        changed()
    }

    // Breakpoint requests are remade whole on each change: few, and it keeps one path.
    private fun install(session: Session) = synchronized(session) {
        val requests = session.vm.eventRequestManager()
        requests.deleteEventRequests(requests.breakpointRequests().filter { it.getProperty(RUN_TO) == null })
        requests.deleteEventRequests(requests.exceptionRequests())
        breakpoints(session, session.vm.allClasses())
        val policy = saved.exceptions
        // A null reference type covers every exception class. One request carries both the caught
        // and the uncaught flags.
        if (policy.caught || policy.uncaught) requests.createExceptionRequest(null, policy.caught, policy.uncaught).on()
    }

    private fun breakpoints(session: Session, types: List<ReferenceType>) {
        // Muting or disabling a breakpoint means it gets no request at all. Each request is tagged
        // with KEY → (file, line) so handle can find its saved breakpoint again.
        if (!saved.muted) saved.breakpoints.filter { it.enabled }.forEach { bp ->
            locations(session, bp.file, bp.line, types).forEach { session.vm.eventRequestManager().createBreakpointRequest(it).apply { putProperty(KEY, bp.file to bp.line) }.on() }
        }
    }

    /**
     * Only the event's thread is suspended, so other threads keep running while one sits at a
     * breakpoint.
     */
    private fun <T : EventRequest> T.on() = apply {
        setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
        enable()
    }

    /**
     * A workspace path matches a class when it equals the class's source path or ends with "/"
     * plus it. For example, "src/main/java/a/B.java" matches "a/B.java". Each matching class
     * contributes at most its first location on that line. Classes without line information
     * contribute nothing.
     */
    private fun locations(session: Session, file: String, line: Int, types: List<ReferenceType> = session.vm.allClasses()): List<Location> =
        types.filter { type -> sourcePath(type)?.let { file == it || file.endsWith("/$it") } == true }
            .flatMap { runCatching { it.locationsOfLine(line) }.getOrDefault(emptyList()).take(1) }

    /**
     * The null stratum asks for the default one. Classes compiled without source information give
     * null and never match a breakpoint.
     */
    private fun sourcePath(type: ReferenceType): String? =
        try { type.sourcePaths(null).firstOrNull() } catch (_: AbsentInformationException) { null }

    private fun handle(session: Session, event: Event) {
        when (event) {
            is ClassPrepareEvent -> breakpoints(session, listOf(event.referenceType()))
            is BreakpointEvent -> {
                val request = event.request()
                // The first run-to hit on any thread deletes every run-to request of the session,
                // so a run-to stops only once.
                if (request.getProperty(RUN_TO) != null) {
                    session.vm.eventRequestManager().deleteEventRequests(session.vm.eventRequestManager().breakpointRequests().filter { it.getProperty(RUN_TO) != null })
                    hit(session, event, "run-to", hold = true)
                } else {
                    val key = request.getProperty(KEY)
                    // If the saved breakpoint for this request is gone, the event is ignored and
                    // the thread goes on.
                    val bp = saved.breakpoints.firstOrNull { (it.file to it.line) == key } ?: return
                    val frame = event.thread().frame(0)
                    // A condition that cannot be read counts as met, so a typo never hides a stop.
                    if (!bp.condition.isNullOrBlank() && runCatching { truthy(Expressions.evaluate(frame, bp.condition, session.vm)) }.getOrDefault(true).not()) return
                    // A log-mode breakpoint, or one with hold off, is still recorded by hit but
                    // never pauses.
                    hit(session, event, "breakpoint", hold = bp.hold && bp.mode != "log")
                }
            }
            is StepEvent -> {
                // A step request fires once (its count filter is 1) and is deleted here, so a
                // later step makes a fresh one.
                session.vm.eventRequestManager().deleteEventRequest(event.request())
                hit(session, event, "step", hold = true)
            }
            is ExceptionEvent -> hit(session, event, "exception", hold = true, exception = event.exception().referenceType().name())
        }
    }

    /**
     * Any non-null value whose text is not "false" counts as met, so an int 0 also passes.
     */
    private fun truthy(value: Value?) = value != null && value.toString() != "false"

    private fun hit(session: Session, event: LocatableEvent, reason: String, hold: Boolean, exception: String? = null) {
        val thread = event.thread()
        val frame = thread.frame(0)
        // The file is resolved against the workspace list so that snapshots use workspace paths
        // where the workspace has the file.
        val file = fileOf(frame.location(), workspaceFiles())
        val line = frame.location().lineNumber()
        // If the locals cannot be read, for example without debug information, the snapshot
        // carries none.
        val locals = runCatching { frame.visibleVariables().associate { it.name() to render(frame.getValue(it)) } }.getOrDefault(emptyMap())
        val snapshot = DebugSnapshot(System.currentTimeMillis(), file, line, file?.let { symbols.functionName(it, line) }, file?.let { symbols.symbolAt(it, line) }, locals)
        // The snapshot is appended to the entry made in attach, and position points at it. With
        // two snapshots before, the new one is at index 2 and position becomes 2.
        val recording = recorded.compute(session.id) { _, it -> it!!.copy(snapshots = it.snapshots + snapshot, position = it.snapshots.size) }!!
        recordingFlow.tryEmit(recording)
        // Holding stops register a pause and throw JvmListener.Hold; other hits return and let the
        // thread continue.
        if (!hold) return
        pause(session, thread, reason, all = false, exception = exception)
        throw JvmListener.Hold()
    }

    private fun pause(session: Session, thread: ThreadReference, reason: String, all: Boolean, exception: String? = null) {
        // The id is taken from the shared counter, e.g. "p5". Its frames are named "p5:0"
        // (innermost) to "p5:63", which frameOf splits apart again.
        val id = "p${counter.incrementAndGet()}"
        val files = workspaceFiles()
        val frames = thread.frames().take(MAX_FRAMES).mapIndexed { i, frame ->
            val location = frame.location()
            val file = fileOf(location, files)
            val line = location.lineNumber()
            // Without a workspace name for the function, the JVM's Class.method is used.
            val function = file?.let { symbols.functionName(it, line) } ?: "${location.declaringType().name()}.${location.method().name()}"
            FrameResponse("$id:$i", function, file, line)
        }
        pauses[id] = Pause(session, thread, all, PausedResponse(id, session.id, thread.name(), reason, frames, exception))
        session(session, "paused")
    }

    // A frame's source as a workspace file when the folder has it, else as the JVM names it.
    private fun fileOf(location: Location, files: List<String>): String? {
        // Without source information the frame has no file.
        val path = try { location.sourcePath() } catch (_: AbsentInformationException) { return null }
        // A JVM path "com/x/A.java" maps to "src/main/java/com/x/A.java" when the workspace lists
        // it; otherwise the JVM path is kept.
        return files.firstOrNull { it == path || it.endsWith("/$path") } ?: path
    }

    /**
     * Runs the suspend provider from event and request threads by blocking. Any failure gives an
     * empty list, so files keep their JVM paths.
     */
    private fun workspaceFiles() = runCatching { runBlocking { files() } }.getOrDefault(emptyList())

    private fun ended(session: Session) {
        // The live.remove guard makes this run once, whether detach or the VM's own end arrives
        // first.
        if (live.remove(session.id) == null) return
        pauses.values.removeIf { it.session === session }
        val recording = recorded.remove(session.id)?.copy(endedAt = System.currentTimeMillis())
        if (recording != null) {
            // The new recording goes in front, so history.json is ordered newest first.
            store.write("history.json", listOf(recording) + history())
            recordingFlow.tryEmit(recording)
        }
        changed()
    }

    private fun session(session: Session, state: String) {
        session.state = state
        changed()
    }

    private fun changed() {
        sessionState.value = live.values.map { it.info }.sortedBy { it.id }
        // Pauses are sorted by the number after "p", so p10 follows p9; a text sort would put p10
        // before p9.
        pausedState.value = pauses.values.map { it.response }.sortedBy { it.id.drop(1).toLong() }
    }

    private fun sessionOf(runId: String) = live[runId] ?: throw DebuggerException(404, "No debug session for run $runId.")

    fun detach(runId: String): List<DebugSessionResponse> {
        val session = sessionOf(runId)
        // ended runs before dispose, so a later end callback for this VM finds the session gone
        // and returns at once.
        ended(session)
        // Dispose drops every request and lets the run go on without the debugger.
        runCatching { session.vm.dispose() }
        return sessions.value
    }

    fun pauseRun(runId: String): List<PausedResponse> {
        val session = sessionOf(runId)
        // The whole VM is suspended first so that thread frames can be read. A thread named "main"
        // with frames is preferred, otherwise any thread with frames.
        session.vm.suspend()
        val threads = session.vm.allThreads().filter { runCatching { it.frameCount() > 0 }.getOrDefault(false) }
        val thread = threads.firstOrNull { it.name() == "main" } ?: threads.firstOrNull()
            ?: return paused.value.also { session.vm.resume() }
        // all = true makes a later resume resume the VM rather than a single thread.
        pause(session, thread, "pause", all = true)
        return paused.value
    }

    fun resumeRun(runId: String): DebugSessionResponse {
        val session = sessionOf(runId)
        // Every pause of this session is released before the VM resumes, so none stays listed for
        // a running thread.
        pauses.values.filter { it.session.id == runId }.forEach { release(it) }
        dropRunTo(session)
        session.vm.resume()
        session(session, "running")
        return session.info
    }

    private fun release(pause: Pause) {
        pauses.remove(pause.response.id)
        // Ref ids are cleared for every session, not only for this pause.
        refs.clear()
        // The session goes back to "running" only when none of its pauses is left; otherwise the
        // lists are just republished.
        if (pauses.values.none { it.session.id == pause.session.id }) live[pause.session.id]?.let { session(it, "running") } else changed()
    }

    // Breakpoints

    fun breakpoints(): List<BreakpointResponse> = saved.breakpoints

    /**
     * Replaces one file's breakpoints with exactly the given lines. Lines already present keep
     * their settings, and duplicate lines collapse. For example, with 3 and 7 set, lines [7, 9, 9]
     * keep 7 as it was, add a default 9 and drop 3.
     */
    fun setBreakpoints(file: String, lines: List<Int>): List<BreakpointResponse> = save { all ->
        val kept = all.filter { it.file == file && it.line in lines }
        all.filter { it.file != file } + lines.distinct().map { line -> kept.firstOrNull { it.line == line } ?: BreakpointResponse(file, line) }
    }

    fun hold(file: String, line: Int, hold: Boolean): List<BreakpointResponse> = change(file, line) { it.copy(hold = hold) }

    fun options(file: String, line: Int, mode: String?, condition: String?, enabled: Boolean?): List<BreakpointResponse> {
        if (mode != null && mode !in setOf("pause", "log")) throw DebuggerException(400, "A breakpoint's mode is pause or log.")
        // For the condition, null keeps the current one, blank clears it and other text replaces
        // it. Trace for condition "": ifBlank gives null, and takeIf fails because condition is
        // not null, so the result is null. Trace for condition null: null?.ifBlank gives null, and
        // takeIf passes, so the old condition stays.
        return change(file, line) { it.copy(mode = mode ?: it.mode, condition = condition?.ifBlank { null } ?: it.condition.takeIf { condition == null }, enabled = enabled ?: it.enabled) }
    }

    private fun change(file: String, line: Int, edit: (BreakpointResponse) -> BreakpointResponse) = save { all ->
        if (all.none { it.file == file && it.line == line }) throw DebuggerException(404, "No breakpoint at $file:$line.")
        all.map { if (it.file == file && it.line == line) edit(it) else it }
    }

    fun mute(muted: Boolean): Boolean {
        update(saved.copy(muted = muted))
        return muted
    }

    fun exceptions(): ExceptionBreaks = saved.exceptions

    fun exceptions(breaks: ExceptionBreaks): ExceptionBreaks {
        update(saved.copy(exceptions = breaks))
        return breaks
    }

    private fun save(edit: (List<BreakpointResponse>) -> List<BreakpointResponse>): List<BreakpointResponse> {
        // Breakpoints are kept sorted by file, then line, both on disk and in what the flow
        // publishes.
        update(saved.copy(breakpoints = edit(saved.breakpoints).sortedWith(compareBy({ it.file }, { it.line }))))
        breakpointState.value = saved.breakpoints
        return saved.breakpoints
    }

    /**
     * Serialized on the manager so that two edits cannot interleave their writes and reinstalls. A
     * session whose reinstall fails is skipped without stopping the others.
     */
    @Synchronized
    private fun update(next: Saved) {
        saved = next
        store.write("state.json", next)
        live.values.forEach { runCatching { install(it) } }
    }

    // Pauses

    private fun pauseOf(id: String) = pauses[id] ?: throw DebuggerException(404, "The program is no longer paused there.")

    private fun frameOf(frameId: String): Pair<Pause, StackFrame> {
        // "p3:1" splits into pause p3 and frame index 1. An id without a number after ':' is
        // refused with 400.
        val pause = pauseOf(frameId.substringBefore(':'))
        val index = frameId.substringAfter(':').toIntOrNull() ?: throw DebuggerException(400, "Not a frame.")
        // Frames can only be read while the pause's thread stays suspended; release removes the
        // pause, so a stale id gets 404.
        return pause to pause.thread.frame(index)
    }

    fun variables(frameId: String): List<VariableResponse> {
        val (_, frame) = frameOf(frameId)
        val locals = try { frame.visibleVariables() } catch (_: AbsentInformationException) { emptyList() }
        // "this" gets a ref for expanding but no setter. Locals get setters such as "p3:0/count"
        // for setValue.
        val self = frame.thisObject()?.let { listOf(variable("this", it, null)) }.orEmpty()
        return self + locals.map { variable(it.name(), frame.getValue(it), "$frameId/${it.name()}") }
    }

    fun evaluate(frameId: String, expression: String): VariableResponse {
        val (pause, frame) = frameOf(frameId)
        val value = try {
            Expressions.evaluate(frame, expression, pause.session.vm)
        } catch (e: DebuggerException) {
            // A DebuggerException keeps its own status; any other failure becomes a 422 carrying
            // the expression.
            throw e
        } catch (e: Exception) {
            throw DebuggerException(422, "Could not evaluate $expression: ${e.message}")
        }
        return variable(expression, value, null)
    }

    fun children(ref: String, start: Int, count: Int): List<VariableResponse> {
        // A ref is valid only until some pause is released, because release clears refs.
        val value = refs[ref] ?: throw DebuggerException(404, "That value is gone; the program ran on.")
        val from = start.coerceAtLeast(0)
        return if (value is ArrayReference) {
            // Negative start or count count as 0, and the end is capped at the array length. For a
            // length-5 array, start 3 and count 10 give [3] and [4].
            val to = (from + count.coerceAtLeast(0)).coerceAtMost(value.length())
            (from until to).map { variable("[$it]", value.getValue(it), "$ref/[$it]") }
        } else {
            // For objects, the non-static fields including inherited ones are paged in the same
            // way.
            value.referenceType().allFields().filter { !it.isStatic }.drop(from).take(count.coerceAtLeast(0))
                .map { variable(it.name(), value.getValue(it), "$ref/${it.name()}") }
        }
    }

    /** [setter] is `frameId/local`, `ref/field` or `ref/[index]`, as [variables] and [children] give it. */
    fun setValue(setter: String, value: String): VariableResponse {
        val owner = setter.substringBefore('/')
        // "r4/name" gives owner r4 and name "name"; "p3:0/count" gives a frame and a local. A
        // setter without '/' is refused with 400.
        val name = setter.substringAfter('/', "").ifEmpty { throw DebuggerException(400, "Not a setter.") }
        val target = refs[owner]
        return try {
            val (type, assign) = when {
                // An array slot's name "[2]" becomes index 2, and the slot's type is the array's
                // component type.
                target is ArrayReference -> (target.referenceType() as ArrayType).componentTypeName() to { v: Value? -> target.setValue(name.removeSurrounding("[", "]").toInt(), v) }
                target != null -> (target.referenceType().fieldByName(name) ?: throw DebuggerException(404, "No field $name.")).let { field -> field.typeName() to { v: Value? -> target.setValue(field, v) } }
                else -> frameOf(owner).second.let { frame ->
                    val local = frame.visibleVariableByName(name) ?: throw DebuggerException(404, "No variable $name.")
                    local.typeName() to { v: Value? -> frame.setValue(local, v) }
                }
            }
            // The new value is built in the VM that owns the target, or in the pause's VM for a
            // local.
            val mirror = Expressions.mirror(target?.virtualMachine() ?: frameOf(owner).first.session.vm, type, value)
            assign(mirror)
            variable(name, mirror, setter)
        } catch (e: DebuggerException) {
            throw e
        } catch (e: Exception) {
            // Text that does not parse for the slot, such as "abc" for an int, ends here as a 422.
            throw DebuggerException(422, "Could not set $name to $value: ${e.message}")
        }
    }

    fun control(pauseId: String, action: StepAction): List<PausedResponse> {
        val pause = pauseOf(pauseId)
        // Stepping back is refused because only recordings can move backwards.
        if (action == StepAction.BACK) throw DebuggerException(400, "A running program cannot step back; step through its recording.")
        if (action != StepAction.CONTINUE) {
            val depth = when (action) {
                StepAction.INTO -> StepRequest.STEP_INTO
                StepAction.OUT -> StepRequest.STEP_OUT
                else -> StepRequest.STEP_OVER
            }
            val requests = pause.session.vm.eventRequestManager()
            // Any earlier step request on this thread is removed first, since JDI allows one step
            // request per thread.
            requests.deleteEventRequests(requests.stepRequests().filter { it.thread() == pause.thread })
            // Steps are line-sized and skip JDK classes; depth decides into, over or out.
            requests.createStepRequest(pause.thread, StepRequest.STEP_LINE, depth).apply {
                JvmListener.JDK.forEach { addClassExclusionFilter(it) }
                addCountFilter(1)
            }.on()
        }
        // CONTINUE only resumes. Every action also drops a pending run-to so it cannot stop the
        // program later.
        dropRunTo(pause.session)
        resume(pause)
        return paused.value
    }

    fun runTo(pauseId: String, file: String, line: Int): List<PausedResponse> {
        val pause = pauseOf(pauseId)
        val locations = locations(pause.session, file, line)
        // Refused when no loaded class has code at that line; classes loaded later are not
        // covered.
        if (locations.isEmpty()) throw DebuggerException(422, "No loaded code at $file:$line.")
        val requests = pause.session.vm.eventRequestManager()
        dropRunTo(pause.session)
        // RUN_TO marks these requests so install keeps them and handle treats them as one-shot.
        locations.forEach { requests.createBreakpointRequest(it).apply { putProperty(RUN_TO, true) }.on() }
        resume(pause)
        return paused.value
    }

    // A run-to that a breakpoint stopped short of would still stop at its line later on.
    private fun dropRunTo(session: Session) = session.vm.eventRequestManager().let { r -> r.deleteEventRequests(r.breakpointRequests().filter { it.getProperty(RUN_TO) != null }) }

    private fun resume(pause: Pause) {
        // The pause is released before the thread moves on. A whole-VM pause resumes the VM;
        // otherwise only its thread resumes.
        release(pause)
        if (pause.all) pause.session.vm.resume() else pause.thread.resume()
    }

    private fun variable(name: String, value: Value?, setter: String?): VariableResponse {
        // Only non-string objects get a ref id, so strings and primitives cannot be expanded;
        // strings are shown whole by render.
        val ref = (value as? ObjectReference)?.takeIf { it !is StringReference }?.let { "r${counter.incrementAndGet()}".also { id -> refs[id] = it } }
        return VariableResponse(name, render(value), value?.type()?.name() ?: "null", ref, setter)
    }

    /**
     * Examples: a string gives "\"hi\"", an int array of 3 gives "int[3]" (and "int[][]" also
     * gives "int[…]"), an object gives "com.x.A@123".
     */
    private fun render(value: Value?): String = when (value) {
        null -> "null"
        is StringReference -> "\"${value.value()}\""
        is PrimitiveValue -> value.toString()
        is ArrayReference -> "${value.type().name().substringBefore('[')}[${value.length()}]"
        is ObjectReference -> "${value.referenceType().name()}@${value.uniqueID()}"
        else -> value.toString()
    }

    // Recordings: each session's hits, kept once it ends.

    fun recordings(): List<DebugRecordingResponse> = recorded.values.sortedBy { it.startedAt }

    /**
     * Read from disk on every call; a missing file gives an empty list.
     */
    fun history(): List<DebugRecordingResponse> = store.read("history.json", object : TypeReference<List<DebugRecordingResponse>>() {}) { emptyList() }

    fun recording(id: String): DebugRecordingResponse =
        recorded[id] ?: history().firstOrNull { it.id == id } ?: throw DebuggerException(404, "No recording $id.")

    fun clearHistory() {
        store.delete("history.json")
    }

    /** Moves through a recording's hits: over stays in the function, out leaves it. */
    fun step(id: String, action: StepAction): DebugRecordingResponse {
        val recording = recording(id)
        val hits = recording.snapshots
        val at = recording.position
        val here = hits.getOrNull(at)
        val lines = here?.file?.let { symbols.functionLines(it, here.line) }
        // A hit is inside when it lies in the same file within the line range of the function at
        // the current position. Without a range, nothing is inside.
        fun inside(i: Int) = lines != null && hits[i].file == here.file && hits[i].line in lines
        val next = when (action) {
            StepAction.BACK -> at - 1
            StepAction.CONTINUE -> hits.size - 1
            StepAction.INTO -> at + 1
            StepAction.OVER -> (at + 1 until hits.size).firstOrNull { inside(it) } ?: (at + 1)
            StepAction.OUT -> (at + 1 until hits.size).firstOrNull { !inside(it) } ?: (hits.size - 1)
        }.coerceIn(0, (hits.size - 1).coerceAtLeast(0))
        val moved = recording.copy(position = next)
        // Live recordings move in memory; ended ones are rewritten inside history.json.
        if (recorded.containsKey(id)) recorded[id] = moved
        else store.write("history.json", history().map { if (it.id == id) moved else it })
        recordingFlow.tryEmit(moved)
        return moved
    }

    private companion object {
        /**
         * KEY and RUN_TO are property keys on JDI requests: KEY carries a breakpoint's (file,
         * line), and RUN_TO marks one-shot run-to stops.
         */
        const val KEY = "breakpoint"
        const val RUN_TO = "run-to"
        const val MAX_FRAMES = 64
    }
}
