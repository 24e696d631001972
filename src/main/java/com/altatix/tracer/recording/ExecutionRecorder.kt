/*
 * Records the method calls of JVM programs into per-recording folders under dir. open() creates a
 * recording with a JvmListener whose JDWP options programs get through JAVA_TOOL_OPTIONS. Each JVM
 * that connects becomes a numbered connection, and joined() sets up non-suspending entry and exit
 * requests whose events event() appends to events.jsonl while it updates the recording's state
 * flow. Live recordings are held in the live map until stop(); after that only recording.json on
 * disk describes them. Readers page the log by line index through events() or by byte offset
 * through read() and follow(), and both kinds of offset stay absolute across fresh().
 */
package com.altatix.tracer.recording

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingEventsResponse
import com.altatix.client.response.RecordingProducerResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingTargetResponse
import com.altatix.debugger.JvmListener
import com.altatix.runner.Runner
import com.altatix.tracer.TracerException
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.event.MethodExitEvent
import com.sun.jdi.request.EventRequest
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.type.TypeReference

/** A page of a recording's event log: a JSON array of events, and the byte offset after it. */
class EventPage(val json: ByteArray, val next: Long, private val count: Int) {
    /**
     * count is the number of events in the page, so an empty page still has the two bytes "[]".
     */
    fun isEmpty() = count == 0

    override fun toString() = json.decodeToString()
}

/** A recording made ready for a program started elsewhere (a test run): what it is started with. */
class ArmedRecording(
    val recording: RecordingResponse,
    val env: Map<String, String>,
    val agent: String,
    val include: List<String>,
    val nodeImport: String? = null,
    val pythonPath: String? = null,
    val goTool: String? = null,
    val lldbDriver: String? = null,
)

/**
 * Records the calls of JVM runs: each recording listens for JVMs started with its JDWP agent and
 * logs their method entries (and, when tracing, exits) to `events.jsonl` under [dir]/<id>, one
 * JSON object a line, beside `recording.json`.
 */
class ExecutionRecorder(private val dir: Path, private val runner: Runner, private val root: () -> Path?) {
    /**
     * vms, writer and seq are changed only under a lock on this object. branches hold class-filter
     * patterns that end in *.
     */
    private class Live(val state: MutableStateFlow<RecordingResponse>, val listener: JvmListener, val branches: List<String>, val trace: Boolean) {
        val vms = ArrayList<VirtualMachine>()
        var writer: Writer? = null
        var seq = 0L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = JsonFiles(dir)
    private val live = ConcurrentHashMap<String, Live>()

    /**
     * Finished recordings are on disk only, so any still marked recording came from a run that is
     * no longer here.
     */
    init {
        // Recordings left running by an earlier start of the program ended with it.
        stored().filter { it.state == "recording" }.forEach { store.write("${it.id}/recording.json", it.copy(state = "stopped")) }
    }

    /**
     * Folders without a readable recording.json are skipped; a missing dir gives an empty list.
     */
    private fun stored(): List<RecordingResponse> = runCatching {
        Files.list(dir).use { dirs -> dirs.toList() }.mapNotNull { folder ->
            store.read("${folder.fileName}/recording.json", object : TypeReference<RecordingResponse?>() {}) { null }
        }
    }.getOrDefault(emptyList())

    /**
     * Live state wins over the copy on disk for the same id. The newest recordings come first.
     */
    fun list(): List<RecordingResponse> = (live.values.map { it.state.value } + stored().filter { !live.containsKey(it.id) })
        .sortedByDescending { it.startedAt }

    /** The saved run configurations of the open folder that a recording can start. */
    fun runTargets(): List<RecordingTargetResponse> {
        val folder = root() ?: return emptyList()
        val running = runner.runs.value.filter { it.endedAt == null }.map { it.configurationId }.toSet()
        // Group configurations are not offered. A target is marked running when one of its runs
        // has no end time.
        return runner.configurations(folder).filter { it.definition.launch.mode != "group" }
            .map { RecordingTargetResponse(it.id, it.definition.name, it.id in running) }
    }

    /**
     * Starts each of [runTargets] with the agent. [branches] narrow what is recorded to classes of
     * names starting so (`com.shop`); [trace] records returns too. A running process
     * ([attaches]) cannot be joined: only programs started with the agent send their calls.
     */
    suspend fun start(
        branches: List<String>,
        runTargets: List<String>,
        attaches: List<String?>,
        trace: Boolean,
        timeoutMs: Long,
        warnings: List<String>,
    ): RecordingResponse {
        // Attach ids are listed among the targets, but no program is started for them.
        val recording = open(null, runTargets + attaches.filterNotNull(), warnings, branches, trace)
        try {
            // Each target starts with the recording's JAVA_TOOL_OPTIONS. If one start fails, the
            // recording is thrown away and the error rethrown, even when earlier targets were
            // already started.
            runTargets.forEach { runner.startProfiled(it, producer(recording.id).env) }
        } catch (e: Exception) {
            discard(recording.id)
            throw e
        }
        // A positive timeout stops the recording later. runCatching ignores the case where it was
        // stopped or discarded first.
        if (timeoutMs > 0) scope.launch {
            delay(timeoutMs)
            runCatching { stop(recording.id) }
        }
        return recording(recording.id)
    }

    private fun open(tag: String?, targets: List<String>, warnings: List<String>, branches: List<String>, trace: Boolean): RecordingResponse {
        val id = UUID.randomUUID().toString().take(12)
        Files.createDirectories(dir.resolve(id))
        val state = MutableStateFlow(RecordingResponse(id, tag, "recording", targets, 0, 0, 0, 0, emptyMap(), warnings, System.currentTimeMillis(), null))
        // Branches become prefix patterns: com.shop and com.shop* both give com.shop*.
        live[id] = Live(state, JvmListener { joined(id, it) }, branches.map { it.removeSuffix("*") + "*" }, trace)
        // recording.json is written at once, so the recording is listed even before any program
        // joins.
        save(id)
        return state.value
    }

    private fun joined(id: String, vm: VirtualMachine) {
        // A JVM that arrives after the recording stopped is released straight away.
        val recording = live[id] ?: return vm.dispose()
        val connection = synchronized(recording) {
            recording.vms += vm
            // The new connection's key is the count before adding, so the first JVM is "0",
            // matching the index into vms.
            recording.state.value = recording.state.value.let { it.copy(connections = it.connections + 1, sources = it.sources + ("${it.connections}" to emptyList())) }
            "${recording.vms.size - 1}"
        }
        val requests = vm.eventRequestManager()
        // Class filters of one request must all match, so each branch gets requests of its own.
        recording.branches.ifEmpty { listOf(null) }.forEach { branch ->
            requests.createMethodEntryRequest().apply { if (branch == null) JvmListener.JDK.forEach(::addClassExclusionFilter) else addClassFilter(branch) }.let(::quiet)
            if (recording.trace) requests.createMethodExitRequest().apply { if (branch == null) JvmListener.JDK.forEach(::addClassExclusionFilter) else addClassFilter(branch) }.let(::quiet)
        }
        // Only events that carry a location are logged. The second callback does nothing.
        JvmListener.follow(vm, { if (it is LocatableEvent) event(id, connection, it) }, {})
    }

    // Events are logged without stopping the program's threads.
    private fun quiet(request: EventRequest) {
        // SUSPEND_NONE lets the program run on while the event is handled.
        request.setSuspendPolicy(EventRequest.SUSPEND_NONE)
        request.enable()
    }

    private fun event(id: String, connection: String, event: LocatableEvent) {
        // An event that arrives after stop() is dropped, because the recording is no longer live.
        val recording = live[id] ?: return
        val location = event.location()
        // Classes built without source information give a null source.
        val path = try { location.sourcePath() } catch (_: AbsentInformationException) { null }
        synchronized(recording) {
            val current = recording.state.value
            // A runaway loop stops being logged rather than filling the disk.
            if (current.events >= MAX_EVENTS) return
            val known = current.sources[connection].orEmpty()
            // A path seen before reuses its index. A new path takes the next index and is added to
            // this connection's list below.
            val source = path?.let { known.indexOf(it).takeIf { i -> i >= 0 } ?: known.size }
            // The writer opens on the first event, or again after fresh(), and appends to the log.
            val writer = recording.writer ?: Files.newBufferedWriter(events(id), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND).also { recording.writer = it }
            val line = Json.write(
                mapOf(
                    "seq" to recording.seq++, "at" to System.currentTimeMillis(), "connection" to connection,
                    "kind" to if (event is MethodExitEvent) "return" else "call", "thread" to event.thread().name(),
                    "class" to location.declaringType().name(), "method" to location.method().name(), "source" to source, "line" to location.lineNumber(),
                ),
            ) + "\n"
            writer.write(line)
            // Flushing each line lets read() and follow() see it at once.
            writer.flush()
            recording.state.value = current.copy(
                events = current.events + 1,
                end = current.end + line.toByteArray().size,
                sources = if (path != null && path !in known) current.sources + (connection to known + path) else current.sources,
            )
        }
    }

    private fun events(id: String) = dir.resolve(id).resolve("events.jsonl")

    private fun save(id: String) = live[id]?.let { store.write("$id/recording.json", it.state.value) }

    fun recording(id: String): RecordingResponse = live[id]?.state?.value
        ?: store.read("$id/recording.json", object : TypeReference<RecordingResponse?>() {}) { null }
        ?: throw TracerException(404, "There is no recording $id.")

    /** The recording once a program has joined it or it stopped, waiting up to 10 s. */
    suspend fun ready(id: String): RecordingResponse {
        val recording = live[id] ?: return recording(id)
        return withTimeoutOrNull(10_000) { recording.state.first { it.connections > 0 || it.state != "recording" } } ?: recording(id)
    }

    /** Stops logging; the programs go on running. */
    fun stop(id: String): RecordingResponse {
        // Removing the recording from live first makes late events and new JVMs find nothing to
        // write to.
        val recording = live.remove(id) ?: return recording(id)
        synchronized(recording) {
            recording.listener.close()
            // Disposing a VM ends the debugger connection; the program itself goes on running.
            recording.vms.forEach { runCatching { it.dispose() } }
            recording.writer?.close()
            recording.state.value = recording.state.value.copy(state = "stopped", endedAt = System.currentTimeMillis())
        }
        // The stopped state is written after the lock is released; the state flow already holds
        // it.
        store.write("$id/recording.json", recording.state.value)
        return recording.state.value
    }

    /** Drops what was logged so far; logging goes on from now. */
    fun fresh(id: String): RecordingResponse {
        val recording = live[id] ?: throw TracerException(409, "Recording $id has stopped.")
        synchronized(recording) {
            recording.writer?.close()
            recording.writer = null
            // The log is deleted and restarts empty on the next event.
            Files.deleteIfExists(events(id))
            // first moves to the old end, so byte cursors stay absolute: with first 5000, a cursor
            // of 5200 reads from byte 200 of the new file.
            recording.state.value = recording.state.value.let { it.copy(events = 0, first = it.end) }
        }
        save(id)
        return recording.state.value
    }

    /** What a program started elsewhere needs in its environment to join recording [id]. */
    fun producer(id: String): RecordingProducerResponse {
        val recording = live[id] ?: throw TracerException(409, "Recording $id has stopped.")
        // The options are returned both as JAVA_TOOL_OPTIONS and on their own.
        return RecordingProducerResponse(id, mapOf("JAVA_TOOL_OPTIONS" to recording.listener.options), recording.listener.options)
    }

    fun discard(id: String) {
        // Stopping first closes the writer and the VMs before the folder is deleted.
        if (live.containsKey(id)) stop(id)
        dir.resolve(id).toFile().deleteRecursively()
    }

    /** Events [cursor] on, [pageSize] at most (200 when 0), of one [connection] or of all. */
    fun events(id: String, cursor: Int, pageSize: Int, connection: String): RecordingEventsResponse {
        // Called for its 404 when the id is unknown.
        recording(id)
        val file = events(id)
        val all = if (Files.isRegularFile(file)) Files.readAllLines(file).filter { it.isNotBlank() } else emptyList()
        val mapType = object : TypeReference<Map<String, Any?>>() {}
        // Every page parses the whole log; an empty connection keeps all events.
        val matching = all.map { Json.mapper.readValue(it, mapType) }.filter { connection.isEmpty() || it["connection"] == connection }
        // The page size is 200 when 0 or less and at most 1000. The returned next cursor stops at
        // the match count, so a cursor of 150 with 160 matches returns 10 and 160.
        val size = (if (pageSize <= 0) 200 else pageSize).coerceAtMost(1_000)
        val from = cursor.coerceIn(0, matching.size)
        return RecordingEventsResponse(matching.drop(from).take(size), (from + size).coerceAtMost(matching.size), matching.size)
    }

    fun source(recordingId: String, connection: String, source: String): RecordedSourceResponse =
        source(recordingId, connection, source.toIntOrNull() ?: throw TracerException(400, "Not a source."))

    /** A source the recording saw, read from the open folder as it is now. */
    fun source(id: String, connection: String, source: Int): RecordedSourceResponse {
        // source indexes into the list that event() built for this connection.
        val path = recording(id).sources[connection]?.getOrNull(source) ?: throw TracerException(404, "Recording $id has no source $connection/$source.")
        val folder = root()
        val file = folder?.let { base ->
            Files.walk(base).use { files -> files.filter { Files.isRegularFile(it) && it.toString().endsWith("/$path") }.findFirst().orElse(null) }
        }
        // When no file matches, or no folder is open, the recorded path is returned with no text.
        return RecordedSourceResponse(connection, source, file?.let { folder.relativize(it).toString() } ?: path, file?.let { Files.readString(it) })
    }

    /** Whole event lines from byte [cursor] of the log, about [maxBytes] of them. */
    fun read(id: String, cursor: Long, maxBytes: Int = 256 * 1024): EventPage {
        val file = events(id)
        val first = recording(id).first
        // With no log yet the cursor is returned unchanged, so a caller following along stays put.
        if (!Files.isRegularFile(file)) return EventPage("[]".toByteArray(), cursor, 0)
        val all = Files.readAllBytes(file)
        // A cursor from before the last fresh() is clamped to the start of the new file.
        val at = (cursor - first).coerceIn(0, all.size.toLong()).toInt()
        val limit = minOf(all.size, at + maxBytes.coerceAtLeast(1))
        val newline = '\n'.code.toByte()
        // A line longer than the page is still given whole, so reading always moves on.
        val end = (limit - 1 downTo at).firstOrNull { all[it] == newline }?.plus(1)
            ?: (at until all.size).firstOrNull { all[it] == newline }?.plus(1) ?: at
        val lines = String(all, at, end - at).lines().filter { it.isNotBlank() }
        // The lines are already JSON objects and are joined into an array without being parsed.
        // next adds first back, so it stays an absolute offset.
        return EventPage("[${lines.joinToString(",")}]".toByteArray(), first + end, lines.size)
    }

    fun status(id: String): Flow<RecordingResponse> {
        // A recording that is not live gives one value and then completes.
        val recording = live[id] ?: return flow { emit(recording(id)) }
        return recording.state
    }

    /** Pages of events from byte [from] as they are logged, until the recording stops. */
    fun follow(id: String, from: Long): Flow<EventPage> = flow {
        var at = from
        while (true) {
            val page = read(id, at)
            // After a stop, whatever the log still holds is emitted before the empty page ends the
            // flow.
            if (!page.isEmpty()) {
                emit(page)
                at = page.next
            } else if (!live.containsKey(id)) break
            else delay(250)
        }
    }

    /** A recording with no program yet, for a test run to join with [ArmedRecording.env]. */
    fun arm(tag: String): ArmedRecording {
        // Armed recordings always trace returns and have no targets or branch filters.
        val recording = open(tag, emptyList(), emptyList(), emptyList(), true)
        val producer = producer(recording.id)
        return ArmedRecording(recording, producer.env, producer.agent, emptyList())
    }

    private companion object {
        const val MAX_EVENTS = 200_000L
    }
}
