/*
 * Reads the CLI's `.jsonl` transcripts under `<source>/projects` into recordings of numbered
 * steps. Each file is cached until its modification time or size changes. `marks.json` adds star,
 * stop and delete on top of the transcripts, and snapshot files hold file contents captured
 * between steps. Every query walks the folder again through `all()`. `follow()` starts one poller
 * that scans every `POLL_MILLIS`, emits new terminal steps on `handovers` and the newest list on
 * `updates`. `file()` rebuilds a file's text by replaying writes, edits and snapshots in step
 * order.
 */
package com.altatix.agentreplay

import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.AgentResponse
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayItem
import com.altatix.client.response.ReplayPage
import com.altatix.client.response.ReplayRecordingDetail
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.ReplayTurn
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/**
 * Agent Replay: the sessions of coding-agent CLIs, read from the transcripts Claude Code keeps
 * (`<source>/projects/<folder>/<session>.jsonl`), whether the agent tab or a terminal drove them.
 * Its own marks, settings and file snapshots are JSON files under [dir]. [drivers] are the agent
 * tab's sessions, read when needed.
 */
class AgentReplay(
    dir: Path,
    private val root: () -> Path?,
    private val drivers: () -> List<AgentResponse>,
) {
    private val files = JsonFiles(dir)
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by transcript path, holding the stamp it was parsed at and the result.
     */
    private val parsed = ConcurrentHashMap<Path, Pair<Long, Recording>>()
    /**
     * Step count per recording at the last scan; `scan` compares it to find the new steps.
     */
    private val seen = ConcurrentHashMap<String, Int>()
    /**
     * False until the first scan ends, so recordings already present then count as old.
     */
    private var scanned = false
    private var poller: Job? = null
    /**
     * `tryEmit` with a buffer of 64: with no collector, or a full buffer, a handover is lost
     * rather than blocking the scan.
     */
    private val handed = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 64)
    /**
     * Empty until the first `publish`.
     */
    private val listed = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())

    /** Terminal turns added to recorded sessions, as they are seen. */
    val handovers: Flow<ReplayHandover> get() = handed

    /** The newest recordings, anew each time they change. */
    val updates: Flow<List<ReplayRecordingResponse>> get() = listed

    /**
     * The cursor is the id of the last item returned; an unknown id gives `indexOfFirst` -1, so
     * paging starts over. With 7 matches and limit 3, the pages hold 3, 3 and 1, and the last page
     * returns a null cursor.
     */
    fun recordings(filter: RecordingFilter, after: String?, limit: Int): ReplayPage {
        val all = all().filter { matches(it, filter) }
        val from = after?.let { id -> all.indexOfFirst { it.id == id } + 1 } ?: 0
        val page = all.drop(from).take(limit.coerceIn(1, 500))
        return ReplayPage(page.map { it.response() }, page.lastOrNull()?.id?.takeIf { from + page.size < all.size })
    }

    fun recordings(cursor: String?, size: Int): ReplayPage = recordings(RecordingFilter(), cursor, size)

    /**
     * One turn per prompt step, carrying that step's seq.
     */
    fun recording(id: String): ReplayRecordingDetail = find(id).let { r ->
        ReplayRecordingDetail(r.response(), r.steps.filter { it.kind == "prompt" }.map { ReplayTurn(it.item.text.orEmpty(), it.seq) })
    }

    /** The sessions that were driven from a terminal. */
    fun terminalHistory(): List<ReplayRecordingResponse> = all().filter { TERMINAL in it.places }.map { it.response() }

    /**
     * The limit is clamped to 1..5000.
     */
    fun steps(recordingId: String, after: Long, limit: Int): List<ReplayStep> =
        find(recordingId).steps.filter { it.seq > after }.take(limit.coerceIn(1, 5000))

    /** The steps after [after], then each new one, until the recording is stopped or deleted; a step of seq -1 says why it ended. */
    fun followSteps(id: String, after: Long): Flow<Pair<Long, ReplayStep>> = find(id).let { flow {
        var last = after
        while (true) {
            val recording = load(id)
            val why = if (recording == null) "deleted" else if (marks()[id]?.stopped == true) "stopped" else null
            recording?.steps?.filter { it.seq > last }?.forEach { emit(it.seq to it); last = it.seq }
            if (why != null) {
                emit(last to ReplayStep(-1, "end", System.currentTimeMillis(), "", ReplayItem(text = why)))
                break
            }
            delay(POLL_MILLIS)
        }
    } }

    /** A file as it was before step [before]: from what the agent wrote and the snapshots taken while it ran. */
    fun file(id: String, path: String, before: Long): ReplayFileResponse {
        val recording = find(id)
        val wanted = recording.cwd?.let { Path.of(it).resolve(path).normalize().toString() }
        var content: String? = null
        var at = -1L
        val writes = recording.steps.filter { it.kind == "tool" && it.seq < before }.mapNotNull { step ->
            val input = runCatching { Json.mapper.readTree(step.item.input) }.getOrNull() ?: return@mapNotNull null
            val file = input.path("file_path").asString("")
            // Each match becomes a function from the earlier text to the new text, applied in seq
            // order below.
            if (file == path || file == wanted) step.seq to { text: String? -> written(step.item.tool, input, text) } else null
        }
        // A snapshot sets the content outright; its seq is the step count when it was taken.
        val snapshots = snapshots(id).filter { it.path == path && it.seq < before }.map { s -> s.seq to { _: String? -> s.content } }
        // `sortedBy` is stable, so a write comes before a snapshot with the same seq. A Write at 3
        // with "a", then an Edit at 5 from "a" to "b", with `before` 6, gives "b" at 5.
        for ((seq, apply) in (writes + snapshots).sortedBy { it.first }) {
            content = apply(content)
            at = seq
        }
        // Fails when nothing was applied, or when the last state applied was null.
        return ReplayFileResponse(path, at, content ?: throw ReplayException("REPLAY_FILE_UNKNOWN", "The recording does not show $path before step $before.", 404))
    }

    fun star(id: String, starred: Boolean): ReplayRecordingResponse = mark(id) { it.copy(starred = starred) }

    /** A stopped recording takes no more file snapshots, and its followers are let go. */
    fun stop(id: String, stopped: Boolean): ReplayRecordingResponse = mark(id) { it.copy(stopped = stopped) }

    /** Hides recordings: the transcripts are the CLI's own and stay. */
    fun delete(ids: List<String>) {
        // Ids not shaped like `ID` are skipped. Existing marks are kept, and only `deleted` is
        // set.
        synchronized(lock) { files.write(MARKS, marks() + ids.filter { ID.matches(it) }.associateWith { (marks()[it] ?: Mark()).copy(deleted = true) }) }
        // The snapshots go, but the transcript stays; `all()` hides the recording through its
        // mark.
        ids.filter { ID.matches(it) }.forEach { files.delete("$SNAPSHOTS/$it.json") }
        publish()
    }

    /** Deletes the unstarred recordings the filter takes; returns how many. */
    fun deleteMatching(filter: RecordingFilter): Int =
        all().filter { !it.starred && matches(it, filter) }.map { it.id }.also { delete(it) }.size

    /**
     * `all` true deletes starred recordings too. The single entry counts them.
     */
    fun clear(all: Boolean): Map<String, Int> =
        mapOf("deleted" to all().filter { all || !it.starred }.map { it.id }.also { delete(it) }.size)

    fun setup(): ReplaySetupResponse = settingsNow().let { ReplaySetupResponse(it.alwaysConnect, source().toString(), Files.isDirectory(source().resolve(PROJECTS))) }

    /**
     * Only the given fields change; a blank source keeps the current one.
     */
    fun settings(request: ReplaySettingsRequest): ReplaySetupResponse {
        synchronized(lock) {
            val now = settingsNow()
            files.write(SETTINGS, Settings(request.alwaysConnect ?: now.alwaysConnect, request.source?.let { it.trim().ifEmpty { null } } ?: now.source))
        }
        // The parse cache and the first-scan flag are reset, so the new source's recordings are
        // parsed again and treated as old.
        parsed.clear()
        scanned = false // Another source's recordings are old too.
        publish()
        return setup()
    }

    /** The recording with all its steps, for the agent tab; [ReplayHandover.agentTab] when an agent session drives it. */
    fun handover(id: String): ReplayHandover = find(id).let { r ->
        ReplayHandover(drivers().firstOrNull { it.cliSessionId == id }?.id, id, r.response(), r.model, r.steps)
    }

    /** Where the session was last driven from: terminal or app; null when it was not recorded. */
    fun drivenFrom(provider: String, cliSessionId: String): String? = recordingOf(provider, cliSessionId)?.let { load(it)?.lastPlace }

    /**
     * The recording id is the CLI session id itself. It is returned only for this provider, a
     * well-formed id, an undeleted mark and an existing transcript.
     */
    fun recordingOf(provider: String, cliSessionId: String): String? =
        cliSessionId.takeIf { provider == PROVIDER && ID.matches(it) && marks()[it]?.deleted != true && load(it) != null }

    /** Follows the transcripts, looking for new ones and for terminal turns, once a folder is open. */
    fun follow() = synchronized(lock) {
        if (poller?.isActive == true) return@synchronized
        poller = scope.launch {
            while (isActive) {
                runCatching { scan() }
                delay(POLL_MILLIS)
            }
        }
    }

    /** The agent tab's sessions changed: which recordings they drive did too. */
    fun driversChanged() = publish()

    /** Snapshots the files changed outside the app into each live recording of the open folder. */
    fun changed(changes: List<FileChangeResponse>) {
        val open = root() ?: return
        val live = all().filter { !it.stopped && it.cwd == open.toString() && System.currentTimeMillis() - it.updatedAt < LIVE_MILLIS }
        for (recording in live) {
            val taken = changes.filter { !it.directory }.map { change ->
                val file = open.resolve(change.path)
                // Missing files, and files of 1,000,000 bytes or more, are kept as null content.
                val text = if (Files.isRegularFile(file) && Files.size(file) < 1_000_000) Files.readString(file) else null
                Snapshot(recording.steps.size.toLong(), change.path, text)
            }
            synchronized(lock) { files.write("$SNAPSHOTS/${recording.id}.json", snapshots(recording.id) + taken) }
        }
    }

    // Emits the terminal steps added since the last look, and the list when anything changed.
    private fun scan() {
        var any = false
        for (recording in all()) {
            val before = seen.put(recording.id, recording.steps.size)
            if (before == recording.steps.size) continue
            any = true
            // Recordings there before the first scan are old; one seen later is new from its first step.
            val added = recording.steps.drop(before ?: if (scanned) 0 else recording.steps.size).filter { it.place == TERMINAL }
            if (added.isNotEmpty()) handed.tryEmit(ReplayHandover(drivers().firstOrNull { it.cliSessionId == recording.id }?.id, recording.id, recording.response(), recording.model, added))
        }
        scanned = true
        if (any) publish()
    }

    /**
     * Only the newest `LISTED` recordings, by transcript modification time.
     */
    private fun publish() {
        listed.value = all().take(LISTED).map { it.response() }
    }

    /**
     * Write replaces the whole text. Edit replaces every occurrence of `old_string` and stays null
     * when no earlier text is known. Other tools leave the text as it was.
     */
    private fun written(tool: String?, input: JsonNode, text: String?): String? = when (tool) {
        "Write" -> input.path("content").asString("")
        "Edit" -> text?.replace(input.path("old_string").asString(""), input.path("new_string").asString(""))
        else -> text
    }

    /**
     * Depth 2 reaches `projects/<folder>/<session>.jsonl`. A missing `projects` folder gives no
     * recordings.
     */
    private fun all(): List<Recording> {
        val marks = marks()
        val projects = source().resolve(PROJECTS)
        if (!Files.isDirectory(projects)) return emptyList()
        val transcripts = Files.walk(projects, 2).use { s -> s.filter { it.fileName.toString().endsWith(".jsonl") }.toList() }
        return transcripts.mapNotNull { parse(it) }.filter { marks[it.id]?.deleted != true }
            .map { it.copy(starred = marks[it.id]?.starred == true, stopped = marks[it.id]?.stopped == true) }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Walks and parses on every call; only the `parsed` cache keeps this cheap.
     */
    private fun find(id: String): Recording = all().firstOrNull { it.id == id }
        ?: throw ReplayException("REPLAY_NOT_FOUND", "There is no recording $id.", 404)

    private fun load(id: String): Recording? = all().firstOrNull { it.id == id }

    /**
     * `find` first, so an unknown id fails before any mark is written.
     */
    private fun mark(id: String, change: (Mark) -> Mark): ReplayRecordingResponse {
        find(id)
        synchronized(lock) { files.write(MARKS, marks() + (id to change(marks()[id] ?: Mark()))) }
        publish()
        return find(id).response()
    }

    /**
     * Only this provider's recordings exist, so any other agent filter matches nothing.
     */
    private fun matches(recording: Recording, filter: RecordingFilter): Boolean {
        val agentOk = filter.agent == null || filter.agent.equals(PROVIDER, true) || filter.agent.equals(AGENT_NAME, true)
        val text = (listOf(recording.title) + recording.steps.filter { it.kind == "prompt" }.map { it.item.text.orEmpty() }).joinToString("\n").lowercase()
        // Every word must be a substring of the title or of a prompt, case ignored: "Fix parser"
        // matches "fix the Parser crash". No words match all.
        return agentOk && (filter.words ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in text }
    }

    // A transcript read once per change of its size or time.
    private fun parse(file: Path): Recording? {
        // Modification time times 31 plus the size; a file that cannot be read gives no recording.
        val stamp = runCatching { Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file) }.getOrNull() ?: return null
        parsed[file]?.takeIf { it.first == stamp }?.let { return it.second }
        val steps = mutableListOf<ReplayStep>()
        var cwd: String? = null
        var branch: String? = null
        var model: String? = null
        Files.readAllLines(file).mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull() }.forEach { line ->
            val type = line.path("type").asString("")
            // Only user and assistant lines make steps.
            if (type != "user" && type != "assistant") return@forEach
            // cwd, branch and model keep the last non-empty value seen.
            cwd = line.path("cwd").asString("").ifEmpty { cwd }
            branch = line.path("gitBranch").asString("").ifEmpty { branch }
            val message = line.path("message")
            model = message.path("model").asString("").ifEmpty { model }
            // A timestamp that cannot be parsed gives 0.
            val at = runCatching { Instant.parse(line.path("timestamp").asString("")).toEpochMilli() }.getOrDefault(0)
            // `entrypoint` "cli" marks a terminal step; anything else is the app.
            val place = if (line.path("entrypoint").asString("") == "cli") TERMINAL else APP
            // Steps are numbered from 1, in the order they are added.
            fun add(kind: String, item: ReplayItem) = steps.add(ReplayStep(steps.size + 1L, kind, at, place, item))
            val content = message.path("content")
            // String content is one step: a prompt from the user, text from the assistant.
            if (content.isString) add(if (type == "user") "prompt" else "text", ReplayItem(text = content.asString()))
            content.filter { it.isObject }.forEach { part ->
                when (part.path("type").asString("")) {
                    "text" -> add(if (type == "user") "prompt" else "text", ReplayItem(text = part.path("text").asString("")))
                    "tool_use" -> add("tool", ReplayItem(tool = part.path("name").asString(""), input = Json.write(part.path("input")), path = part.path("input").path("file_path").asString("").ifEmpty { null }))
                    "tool_result" -> add("result", ReplayItem(text = part.path("content").let { if (it.isString) it.asString() else Json.write(it) }))
                }
            }
        }
        // The first prompt's first line, cut to 80 characters.
        val title = steps.firstOrNull { it.kind == "prompt" }?.item?.text?.lineSequence()?.first()?.take(80) ?: "(no prompt yet)"
        // The id is the file name without `.jsonl`; `updatedAt` is the file's modification time.
        val recording = Recording(file.fileName.toString().removeSuffix(".jsonl"), title, steps, cwd, branch, model, Files.getLastModifiedTime(file).toMillis())
        parsed[file] = stamp to recording
        return recording
    }

    /**
     * The settings' source first, then the environment variable, then `.claude` in the user's
     * home.
     */
    private fun source(): Path = settingsNow().source?.let { Path.of(it) }
        ?: System.getenv("CLAUDE_CONFIG_DIR")?.let { Path.of(it) } ?: Path.of(System.getProperty("user.home"), ".claude")

    /**
     * Read from disk on every call, with defaults when the file is missing.
     */
    private fun settingsNow() = files.read(SETTINGS, object : TypeReference<Settings>() {}) { Settings() }

    private fun marks() = files.read(MARKS, object : TypeReference<Map<String, Mark>>() {}) { emptyMap() }

    private fun snapshots(id: String) = files.read("$SNAPSHOTS/$id.json", object : TypeReference<List<Snapshot>>() {}) { emptyList() }

    private data class Recording(
        val id: String,
        val title: String,
        val steps: List<ReplayStep>,
        val cwd: String?,
        val branch: String?,
        val model: String?,
        val updatedAt: Long,
        val starred: Boolean = false,
        val stopped: Boolean = false,
    ) {
        /**
         * In the order first seen.
         */
        val places get() = steps.map { it.place }.distinct()
        /**
         * Null for a recording with no steps; `drivenFrom` passes this on.
         */
        val lastPlace get() = steps.lastOrNull()?.place

        /**
         * Counts the prompts as turns, next to the total step count.
         */
        fun response() = ReplayRecordingResponse(
            id, PROVIDER, AGENT_NAME, title, steps.count { it.kind == "prompt" }, steps.size, branch, cwd, model, places, updatedAt, starred, stopped,
        )
    }

    /**
     * Kept per recording id in `marks.json`; a missing entry means all false.
     */
    private data class Mark(val starred: Boolean = false, val stopped: Boolean = false, val deleted: Boolean = false)

    private data class Settings(val alwaysConnect: Boolean = false, val source: String? = null)

    /** A file's content (null when gone) after step [seq]. */
    private data class Snapshot(val seq: Long, val path: String, val content: String?)

    private companion object {
        const val PROVIDER = "claude-code"
        const val AGENT_NAME = "Claude Code"
        const val TERMINAL = "terminal"
        const val APP = "app"
        const val PROJECTS = "projects"
        const val MARKS = "marks.json"
        const val SETTINGS = "settings.json"
        const val SNAPSHOTS = "snapshots"
        /**
         * Poll interval for the scanner and for followers.
         */
        const val POLL_MILLIS = 500L
        /**
         * A recording counts as live for two minutes after its transcript last changed.
         */
        const val LIVE_MILLIS = 120_000L
        const val LISTED = 50
        /**
         * 1 to 100 letters, digits or dashes; checked before an id goes into a path.
         */
        val ID = Regex("[A-Za-z0-9-]{1,100}")
    }
}
