/*
 * Runs coding-agent CLI processes as turns of sessions that are kept as JSON files. `send` checks
 * the request, builds the command line, starts the process, writes the first user message to its
 * stdin and hands the process to `drive` on an IO coroutine. `drive` turns each stdout line into
 * events on the turn's `TurnLog`. `end` then compares the folder with the snapshot taken before
 * the turn, keeps a revert record, adds the turn to the session file and frees the session.
 * `running` allows one live turn per session, and every `save` refreshes `listed` so collectors of
 * `drivers` get the new list.
 */
package com.altatix.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.agent.TurnLog
import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentHandoffResponse
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentProviderResponse
import com.altatix.client.response.AgentResponse
import com.altatix.client.response.AgentRevertResponse
import com.altatix.client.response.AgentSessionResponse
import com.altatix.client.response.AgentTurnResponse
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.TreeResponse
import com.altatix.workspace.DefaultWorkspaceManager
import java.io.File
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/**
 * The agent tab: sessions of coding-agent CLIs, each turn a CLI process started from the launch
 * configuration and read as Claude Code's stream-json. Sessions, launch configurations and what a
 * turn changed are kept as JSON files under [dir].
 */
class AgentManager(
    dir: Path,
    private val terminals: TerminalSessions,
    private val tree: suspend () -> TreeResponse,
) {
    /**
     * Storage under `dir`: `launch.json`, `sessions/<id>.json` and `reverts/<turnId>.json`.
     */
    private val files = JsonFiles(dir)
    /**
     * With a `SupervisorJob`, a `drive` coroutine that fails does not cancel the other turns'
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards read-modify-write of the launch file, session writes, and the check-then-insert into
     * `running` together with the pruning of `turns`.
     */
    private val lock = Any()
    /**
     * Turns by turn id, finished ones included, so `follow` can still replay a turn after it ends;
     * `send` prunes this map.
     */
    private val turns = ConcurrentHashMap<String, Turn>()
    /**
     * At most one turn per session. `end` removes the entry only while it is still this turn.
     */
    private val running = ConcurrentHashMap<String, Turn>() // by session id
    /**
     * Probe results per provider, so `providers(false)` does not start `--version` each time;
     * `saveLaunch`, `restart` and `providers(true)` clear entries.
     */
    private val found = ConcurrentHashMap<String, AgentProviderResponse>()
    /**
     * Overwritten from the `system` event each time a CLI of that provider starts a turn.
     */
    private val mcp = ConcurrentHashMap<String, List<AgentMcpServerResponse>>()
    /**
     * Read from disk at construction; `changed()` replaces it after every save or delete.
     */
    private val listed = MutableStateFlow(sessions())

    /** The sessions, anew each time one changes. */
    val drivers: Flow<List<AgentResponse>> get() = listed

    /**
     * One entry per launch configuration, in sorted CLI order. `fresh` drops the cached probe
     * first, so the CLI is looked for again.
     */
    fun providers(fresh: Boolean): List<AgentProviderResponse> = launches().map { launch ->
        if (fresh) found.remove(launch.provider)
        found.getOrPut(launch.provider) { probe(launch) }
    }

    /**
     * Every known CLI always gets an entry. A saved one wins; otherwise the default command with
     * no args or env is used.
     */
    fun launches(): List<AgentLaunchResponse> {
        val saved = files.read(LAUNCH, object : TypeReference<Map<String, AgentLaunchResponse>>() {}) { emptyMap() }
        return AiSettings.CLIS.sorted().map { saved[it] ?: AgentLaunchResponse(it, DEFAULT_COMMANDS.getValue(it), emptyList(), emptyMap()) }
    }

    /**
     * A blank command falls back to the default; for example, provider `claude-code` with command
     * "  " is saved as `claude`.
     */
    fun saveLaunch(request: AgentLaunchRequest): List<AgentLaunchResponse> {
        if (request.provider !in AiSettings.CLIS) throw AiFailure("AGENT_PROVIDER_UNKNOWN", "There is no agent CLI named ${request.provider}.")
        val launch = AgentLaunchResponse(request.provider, request.command.trim().ifEmpty { DEFAULT_COMMANDS.getValue(request.provider) }, request.args, request.env)
        // Merged by provider under the lock, so two saves for different providers both survive.
        synchronized(lock) { files.write(LAUNCH, launches().associateBy { it.provider } + (launch.provider to launch)) }
        // Dropping the cached probe makes the next `providers` call look for the new command.
        found.remove(launch.provider)
        return launches()
    }

    /**
     * Counts the session files and the turns running now; the probes come from the cache.
     */
    fun health() = AgentHealthResponse(providers(false), sessions().size, running.size)

    /** The MCP servers each CLI reported when it last started. */
    fun mcpServers(): List<AgentMcpServerResponse> = mcp.values.flatten()

    /** Stops the provider's running turns and looks for its CLI again. */
    fun restart(provider: String): AgentProviderResponse {
        // Each matching turn's process tree is destroyed; its `drive` then records the turn as
        // "stopped".
        running.values.filter { it.provider == provider }.forEach { it.stop("restarted") }
        return providers(true).firstOrNull { it.provider == provider }
            ?: throw AiFailure("AGENT_PROVIDER_UNKNOWN", "There is no agent CLI named $provider.")
    }

    /**
     * `load` returns null for unreadable files or names that do not fit `ID`, and those are
     * dropped. The newest `updatedAt` comes first.
     */
    fun sessions(): List<AgentResponse> = files.list(SESSIONS).mapNotNull { load(it.removeSuffix(".json")) }
        .map { it.response() }.sortedByDescending { it.updatedAt }

    /**
     * The session with every turn record it keeps.
     */
    fun session(id: String): AgentSessionResponse = get(id).let { AgentSessionResponse(it.response(), it.turns) }

    /**
     * Any running turn is stopped first. The id is used in a path only when it has the `ID` shape.
     */
    fun delete(id: String) {
        running[id]?.stop("deleted")
        if (ID.matches(id)) files.delete("$SESSIONS/$id.json")
        changed()
    }

    /**
     * Starts a turn: [skillFiles] are named to the agent, [commands] may run without asking, and
     * [origin] says which feature started the session. Returns the session and turn ids.
     */
    suspend fun send(
        request: AgentSendRequest,
        skillFiles: List<Path> = emptyList(),
        commands: List<String> = emptyList(),
        origin: String = "agent-tab",
    ): Pair<String, String> {
        // A blank message is rejected before the folder, session or CLI is looked at.
        if (request.message.isBlank()) throw AiFailure("AGENT_EMPTY_MESSAGE", "Say what the agent should do first.")
        // Both a failing `tree()` and a blank root mean there is no folder to work in.
        val root = runCatching { tree().root }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: throw AiFailure("AGENT_NO_FOLDER", "Open a folder first: the agent works in it.")
        // A given session id must exist, because `get` throws. A stored session's provider beats
        // the request's; otherwise a non-blank requested provider is used, else the first of
        // `AiSettings.CLIS`.
        val earlier = request.sessionId?.let { get(it) }
        val provider = earlier?.provider ?: request.provider?.takeIf { it.isNotBlank() } ?: AiSettings.CLIS.first()
        val launch = launches().firstOrNull { it.provider == provider }
            ?: throw AiFailure("AGENT_PROVIDER_UNKNOWN", "There is no agent CLI named $provider.")
        // This probe is not cached, so a CLI removed since the last probe is caught here.
        if (!probe(launch).found) throw AiFailure("AGENT_CLI_NOT_FOUND", "${launch.command} was not found. Set its path in the agent launch settings.")
        // A new session's title is the message's first line, cut to 80 characters: "Fix it\nthen
        // test" gives "Fix it". Model, effort and mode from the request replace the stored ones
        // only when they are given.
        val session = (earlier ?: Session(UUID.randomUUID().toString(), provider, request.message.lineSequence().first().take(80), origin = origin))
            .let { s -> s.copy(model = request.model ?: s.model, effort = request.effort ?: s.effort, mode = request.mode ?: s.mode) }
        val turn = Turn(UUID.randomUUID().toString(), session.id, provider, request.message)
        synchronized(lock) {
            // `putIfAbsent` under the lock makes a second send for a busy session fail. Pruning
            // keeps the newest `KEPT_TURNS` finished turns and never drops an unfinished one.
            if (running.putIfAbsent(session.id, turn) != null) throw AiFailure("AGENT_BUSY", "The agent is still working on this session; stop it or wait.")
            turns[turn.id] = turn
            turns.values.filter { it.log.finished }.sortedByDescending { it.startedAt }.drop(KEPT_TURNS).forEach { turns.remove(it.id) }
        }
        // The session is saved before the process starts, so it exists on disk and in `listed`
        // even if the start fails.
        save(session)
        turn.log.emit(AgentEvent.Start(session.id, turn.id, provider))
        // Taken before the CLI runs; `end` compares the folder with it to find what the turn
        // changed.
        val before = snapshot(Path.of(root))
        // Order: command, configured args, the stream flags, then `--resume`, `--model` and
        // `--permission-mode` when set. Each allowed command adds one flag, e.g. `git` gives
        // `--allowedTools Bash(git:*)`. The skill prompt comes last.
        val argv = listOf(launch.command) + launch.args + STREAM_ARGS +
            listOfNotNull(session.cliSessionId?.let { listOf("--resume", it) }, session.model?.let { listOf("--model", it) }, session.mode?.let { listOf("--permission-mode", it) }).flatten() +
            commands.flatMap { listOf("--allowedTools", "Bash($it:*)") } +
            if (skillFiles.isEmpty()) emptyList() else listOf("--append-system-prompt", "Read these skill files before you start: " + skillFiles.joinToString())
        try {
            // The launch env is added on top of the inherited environment, and the process runs in
            // the open folder.
            val process = ProcessBuilder(argv).directory(File(root)).also { it.environment().putAll(launch.env) }.start()
            turn.process = process
            turn.input = process.outputStream.writer()
            // `expected` starts at 1, so stdin closes after the first result unless `steer` has
            // raised it.
            turn.write(userMessage(request.message))
            // `send` returns at once; `drive` reads the process on the IO scope.
            scope.launch { drive(turn, session, Path.of(root), before) }
        } catch (e: Exception) {
            // A failed start still goes through `end` with "failed", so the session is freed from
            // `running` and the turn is recorded.
            turn.log.emit { AgentEvent.Failed(it, "${launch.command} could not start: ${e.message}") }
            end(turn, session, Path.of(root), before, "failed", "")
        }
        return session.id to turn.id
    }

    /**
     * True for running turns and for finished turns not yet pruned from `turns`.
     */
    fun canFollow(turnId: String): Boolean = turns.containsKey(turnId)

    /**
     * Fails for unknown turns and for those pruned after `KEPT_TURNS` newer finished ones.
     */
    fun follow(turnId: String, after: Int?): Flow<Pair<Int, AgentEvent>> =
        turns[turnId]?.log?.follow(after) ?: throw AiFailure("AGENT_TURN_NOT_FOUND", "That turn is no longer available to follow.")

    /**
     * `get` runs first, so an unknown session reports `AGENT_NOT_FOUND` rather than `AGENT_IDLE`.
     */
    fun stop(sessionId: String) {
        get(sessionId)
        (running[sessionId] ?: throw AiFailure("AGENT_IDLE", "The agent is not working on this session.")).stop("stopped")
    }

    /** Answers the tool permission the running turn waits on. */
    fun decide(request: AgentDecisionRequest): AgentResponse {
        // `remove` makes each approval answerable once; a second answer, or an answer after the
        // turn left `running`, fails.
        val turn = running[request.sessionId]
        val input = turn?.approvals?.remove(request.approvalId)
            ?: throw AiFailure("AGENT_APPROVAL_GONE", "That question was already answered or its turn has ended.")
        // Allowing sends the tool input back unchanged as `updatedInput`; denying sends a fixed
        // message.
        val behavior = if (request.allow) mapOf("behavior" to "allow", "updatedInput" to input) else mapOf("behavior" to "deny", "message" to "The user declined.")
        // Sent on stdin as a `control_response` carrying the CLI's own `request_id`.
        turn.write(mapOf("type" to "control_response", "response" to mapOf("subtype" to "success", "request_id" to request.approvalId, "response" to behavior)))
        turn.log.emit(AgentEvent.Decided(request.approvalId, request.allow))
        return get(request.sessionId).response()
    }

    /**
     * Only the given fields change. This may happen during a turn: `drive` reloads the session
     * before `end`, so the change is kept, and it reaches the command line at the next `send`.
     */
    fun settings(request: AgentSettingsRequest): AgentResponse {
        val session = get(request.sessionId)
        return save(session.copy(model = request.model ?: session.model, effort = request.effort ?: session.effort, mode = request.mode ?: session.mode)).response()
    }

    /** Adds a message to the running turn; the CLI reads it once the step it is on ends. */
    fun steer(request: AgentSteerRequest) {
        get(request.sessionId)
        // Steering needs a live turn; with none, the caller must use `send`.
        val turn = running[request.sessionId] ?: throw AiFailure("AGENT_IDLE", "The agent is not working; send the message instead.")
        // Steering is refused while an approval is open.
        if (turn.approvals.isNotEmpty()) throw AiFailure("AGENT_NO_STEER", "The agent waits for a decision; answer it first.")
        // The same monitor as `write`, `close` and the result handler. Without it, the last result
        // could close stdin between the `closed` check and the write. Raising `expected` from 1 to
        // 2 makes stdin close only after the second result.
        synchronized(turn) {
            if (turn.closed) throw AiFailure("AGENT_IDLE", "The turn has just ended; send the message instead.")
            turn.expected++
            turn.write(userMessage(request.message))
        }
        turn.log.emit(AgentEvent.Steered(request.message))
    }

    /** The command that goes on with the session in a terminal; its turns there come back through the recording. */
    suspend fun handoff(sessionId: String): AgentHandoffResponse {
        // `idle` throws while a turn runs, so the terminal does not resume a session the app is
        // still driving.
        val session = idle(sessionId)
        val cli = session.cliSessionId ?: throw AiFailure("AGENT_IDLE", "The session has no turn yet to go on with.")
        // `handedOff` is stored on the session, and every later `response()` reports it.
        save(session.copy(handedOff = true))
        // Only the launch command is used; the configured args and env are not part of the
        // returned command line.
        val command = launches().first { it.provider == session.provider }.command
        return AgentHandoffResponse(sessionId, "$command --resume $cli", tree().root)
    }

    /** Reads again from the recordings whether the session goes on in a terminal. */
    fun sync(sessionId: String): AgentResponse = get(sessionId).let { save(it) }.response()

    /** Puts back the files the turn changed, unless they have changed since. */
    fun revert(request: AgentRevertRequest): AgentRevertResponse {
        // Needs an idle session, so the files are not changing under a running turn.
        val session = idle(request.sessionId)
        val name = "$REVERTS/${request.turnId}.json"
        // The turn must belong to this session and not be reverted yet, and its id must have the
        // `ID` shape before it is used in a path. Otherwise `change` stays null.
        val change = if (ID.matches(request.turnId) && session.turns.any { it.id == request.turnId && it.status != "reverted" }) {
            files.read(name, object : TypeReference<Change?>() {}) { null }
        } else {
            null
        }
        change ?: throw AiFailure("AGENT_REVERT_GONE", "What that turn changed is no longer kept.")
        val root = Path.of(change.root)
        // Each changed path must still hash as it did right after the turn. A null hash means the
        // file was gone then and must still be gone.
        if (change.after.any { (path, hash) -> hash(root.resolve(path)) != hash }) {
            throw AiFailure("AGENT_REVERT_STALE", "The files that turn changed have changed since; revert them by hand.")
        }
        // A null content means the turn created the file, so it is deleted. Otherwise the old
        // bytes are written back, after recreating any missing parent folders.
        change.before.forEach { (path, content) ->
            val file = root.resolve(path)
            if (content == null) Files.deleteIfExists(file) else Files.createDirectories(file.parent).also { Files.write(file, Base64.getDecoder().decode(content)) }
        }
        // Removing the record and marking the turn "reverted" makes a second revert of the same
        // turn fail.
        files.delete(name)
        save(session.copy(turns = session.turns.map { if (it.id == request.turnId) it.copy(status = "reverted") else it }))
        return AgentRevertResponse(request.turnId, change.before.keys.sorted())
    }

    /** Opens a recorded CLI session in the agent tab, in [agentTab] when that session drives it. */
    fun connect(agentTab: String?, sessionId: String, title: String, model: String?, steps: List<ReplayStep>): AgentResponse {
        // When the agent-tab session already drives this CLI session, it is returned unchanged.
        agentTab?.let { load(it) }?.takeIf { it.cliSessionId == sessionId }?.let { return it.response() }
        // A new session of origin "replay" for the first CLI, its turns rebuilt from the recorded
        // steps.
        val session = Session(UUID.randomUUID().toString(), AiSettings.CLIS.first(), title, model = model, cliSessionId = sessionId, origin = "replay")
        return save(session.copy(turns = terminalTurns(steps))).response()
    }

    /** Adds turns made in a terminal to the agent-tab session that drives that CLI session; false when there is none. */
    fun absorb(agentTab: String?, sessionId: String, steps: List<ReplayStep>): Boolean {
        // Returns false unless `agentTab` names a stored session whose `cliSessionId` is this CLI
        // session. The steps are then appended as new turns.
        val session = agentTab?.let { load(it) }?.takeIf { it.cliSessionId == sessionId } ?: return false
        save(session.copy(turns = session.turns + terminalTurns(steps)))
        return true
    }

    // Reads the CLI's stream until it exits, turning each line into events.
    private suspend fun drive(turn: Turn, session: Session, root: Path, before: Map<String, ByteArray?>) {
        // `send` sets `process` before it launches `drive`.
        val process = turn.process!!
        val errors = StringBuilder()
        // stderr is read on its own daemon thread, so a full stderr pipe cannot stall the CLI
        // while stdout is read here. The collected text becomes the failure message.
        Thread.ofPlatform().daemon().start { process.errorStream.bufferedReader().forEachLine { synchronized(errors) { errors.appendLine(it) } } }
        // Starts from the stored CLI session id; any line that carries `session_id` replaces it.
        var cli = session.cliSessionId
        val answer = StringBuilder()
        val tools = mutableListOf<String>()
        var results = 0
        // Each stdout line is one JSON event; lines that are not JSON are skipped.
        process.inputStream.bufferedReader().forEachLine { line ->
            val event = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: return@forEachLine
            event.path("session_id").asString("").ifEmpty { null }?.let { cli = it }
            // `system` sets the MCP list, `assistant` gives text and tool calls, `user` gives tool
            // results, `control_request` opens an approval, and `result` ends one message. Other
            // types are ignored.
            when (event.path("type").asString("")) {
                "system" -> mcp[turn.provider] = event.path("mcp_servers").toList().map { AgentMcpServerResponse(turn.provider, it.path("name").asString(""), it.path("status").asString("")) }
                "assistant" -> event.path("message").path("content").forEach { part ->
                    when (part.path("type").asString("")) {
                        "text" -> turn.log.emit(AgentEvent.Text(part.path("text").asString("")))
                        "tool_use" -> {
                            // Names are kept in call order, repeats included, for the turn record.
                            tools += part.path("name").asString("")
                            turn.log.emit(AgentEvent.Tool(part.path("id").asString(""), part.path("name").asString(""), Json.write(part.path("input"))))
                        }
                    }
                }
                "user" -> event.path("message").path("content").filter { it.path("type").asString("") == "tool_result" }.forEach {
                    // A tool result's content is either a string or a list of text parts, and
                    // `text` handles both.
                    turn.log.emit(AgentEvent.ToolResult(it.path("tool_use_id").asString(""), text(it.path("content")), it.path("is_error").asBoolean(false)))
                }
                "control_request" -> {
                    // Kept by `request_id` until `decide` removes it; while any is open,
                    // `response()` reports "waiting".
                    val id = event.path("request_id").asString("")
                    val asked = event.path("request")
                    turn.approvals[id] = asked.path("input")
                    turn.log.emit(AgentEvent.Approval(id, asked.path("tool_name").asString(""), Json.write(asked.path("input"))))
                }
                "result" -> {
                    // Each result's text is added to the answer, so a steered turn with two
                    // results keeps both.
                    val text = event.path("result").asString("")
                    answer.append(text).append('\n')
                    if (event.path("is_error").asBoolean(false)) turn.log.emit(AgentEvent.Error(null, text)) else turn.log.emit(AgentEvent.Result(text, cli))
                    // The CLI reads messages until its input ends: end it once each message has its result.
                    synchronized(turn) { if (++results >= turn.expected) turn.close() }
                }
            }
        }
        // Reached once stdout ends.
        val code = process.waitFor()
        // Closes stdin too when no result came, e.g. after a crash.
        turn.close()
        // Stopped beats failed. Failed means a nonzero exit or no result at all: exit 0 with zero
        // results still fails, with the stderr text or "exited with code 0".
        val status = when {
            turn.stopped != null -> "stopped".also { turn.log.emit(AgentEvent.Stopped(turn.stopped!!)) }
            code != 0 || results == 0 -> "failed".also {
                val why = synchronized(errors) { errors.toString().trim() }.ifEmpty { "The agent CLI exited with code $code." }
                turn.log.emit { n -> AgentEvent.Failed(n, why) }
            }
            else -> "done"
        }
        // The session is reloaded so that settings or a handoff saved during the turn are not
        // overwritten. If the file is gone, the copy from `send` is used.
        end(turn, (load(session.id) ?: session).copy(cliSessionId = cli), root, before, status, answer.toString().trim(), tools)
    }

    // Keeps the turn, what it changed for a revert, and lets followers see the end.
    private suspend fun end(turn: Turn, session: Session, root: Path, before: Map<String, ByteArray?>, status: String, answer: String, tools: List<String> = emptyList()) {
        // A path counts as changed when it is new as a regular file, or was captured and is now
        // missing or has other bytes. Before {a:"x"}, after a="y" plus a new b, gives [a, b], and
        // the revert record has b as null.
        val now = DefaultWorkspaceManager.walk(root)
        val changed = (before.keys + now.filter { it !in before }).filter { path ->
            val file = root.resolve(path)
            val was = before[path]
            if (was == null) Files.isRegularFile(file) else !Files.isRegularFile(file) || !Files.readAllBytes(file).contentEquals(was)
        }.sorted()
        // A turn that changed nothing leaves no revert record, so reverting it reports
        // `AGENT_REVERT_GONE`.
        if (changed.isNotEmpty()) {
            // The after hash is null for a deleted path, which `revert` requires to stay absent.
            files.write("$REVERTS/${turn.id}.json", Change(root.toString(), changed.associateWith { p -> before[p]?.let { Base64.getEncoder().encodeToString(it) } }, changed.associateWith { hash(root.resolve(it)) }))
        }
        save(session.copy(turns = session.turns + AgentTurnResponse(turn.id, turn.prompt, answer, tools, status, turn.startedAt, changed)))
        // The two-argument `remove` frees the session only while this turn is still the one
        // registered.
        running.remove(session.id, turn)
        // `Done` goes before `finish`, so followers get the changed paths before the log ends.
        turn.log.emit(AgentEvent.Done(changed))
        turn.log.finish()
        changed()
    }

    // The open folder's files as they are before a turn, so the turn's changes can be put back.
    private suspend fun snapshot(root: Path): Map<String, ByteArray?> {
        // Paths come back relative to `root`; `send` and `end` resolve them against it.
        val paths = DefaultWorkspaceManager.walk(root)
        var total = 0L
        return paths.associateWith { path ->
            val file = root.resolve(path)
            // Anything that is not a regular file maps to null, and `filterValues` drops it.
            if (!Files.isRegularFile(file)) return@associateWith null
            total += Files.size(file)
            // A non-local return: once the running total passes `SNAPSHOT_BYTES`, the whole
            // snapshot is empty.
            if (total > SNAPSHOT_BYTES) return emptyMap()
            Files.readAllBytes(file)
        }.filterValues { it != null }
    }

    private fun terminalTurns(steps: List<ReplayStep>): List<AgentTurnResponse> {
        // Each prompt step starts a turn that runs to the next prompt. [prompt, text, tool,
        // prompt, text] gives two turns; the first has one text and that tool. Steps before the
        // first prompt are left out.
        val prompts = steps.withIndex().filter { it.value.kind == "prompt" }
        return prompts.mapIndexed { i, (at, prompt) ->
            val answer = steps.subList(at + 1, prompts.getOrNull(i + 1)?.index ?: steps.size)
            AgentTurnResponse(UUID.randomUUID().toString(), prompt.item.text.orEmpty(), answer.filter { it.kind == "text" }.joinToString("\n") { it.item.text.orEmpty() },
                answer.mapNotNull { it.item.tool }, "terminal", prompt.at)
        }
    }

    /**
     * A command with a slash is checked as given; otherwise each `PATH` entry is tried in order.
     */
    private fun probe(launch: AgentLaunchResponse): AgentProviderResponse {
        val command = launch.command
        val path = if ('/' in command) Path.of(command).takeIf { Files.isExecutable(it) }
        else System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, command) }.firstOrNull { Files.isExecutable(it) }
        val version = path?.let {
            runCatching {
                // Runs the bare command, not the resolved path, with stderr merged. It waits up to
                // 5 seconds and keeps the first output line; any failure gives null.
                val process = ProcessBuilder(command, "--version").redirectErrorStream(true).start()
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
                process.inputStream.bufferedReader().readLine()
            }.getOrNull()
        }
        // `found` is true only for an executable path, whether or not `--version` answered.
        return AgentProviderResponse(launch.provider, command, path != null, version)
    }

    private fun get(id: String): Session = load(id) ?: throw AiFailure("AGENT_NOT_FOUND", "There is no agent session $id.")

    /**
     * `get` runs first, so an unknown id reports `AGENT_NOT_FOUND` before `AGENT_BUSY`.
     */
    private fun idle(id: String): Session = get(id).also {
        if (running.containsKey(id)) throw AiFailure("AGENT_BUSY", "The agent is still working on this session; stop it or wait.")
    }

    /**
     * Ids not shaped like `ID` give null without touching disk, so `get` reports
     * `AGENT_NOT_FOUND`.
     */
    private fun load(id: String): Session? =
        if (ID.matches(id)) files.read("$SESSIONS/$id.json", object : TypeReference<Session?>() {}) { null } else null

    /**
     * Returns the copy with the new `updatedAt`. Every save re-reads all session files through
     * `changed()`.
     */
    private fun save(session: Session): Session {
        val saved = session.copy(updatedAt = System.currentTimeMillis())
        synchronized(lock) { files.write("$SESSIONS/${session.id}.json", saved) }
        changed()
        return saved
    }

    private fun changed() {
        listed.value = sessions()
    }

    /**
     * State is idle with no running turn, waiting while an approval is open, and running
     * otherwise. `terminals` is asked only when the CLI session id is known.
     */
    private fun Session.response(): AgentResponse {
        val turn = running[id]
        val state = if (turn == null) "idle" else if (turn.approvals.isEmpty()) "running" else "waiting"
        val terminal = cliSessionId?.let { terminals.inTerminal(provider, it) } ?: false
        return AgentResponse(id, provider, title, model, effort, mode, cliSessionId, state, turns.size, origin, updatedAt, handedOff, terminal,
            cliSessionId?.let { terminals.recordingOf(provider, it) })
    }

    /** A session as kept on disk. */
    private data class Session(
        val id: String,
        val provider: String,
        val title: String,
        val model: String? = null,
        val effort: String? = null,
        val mode: String? = null,
        val cliSessionId: String? = null,
        val origin: String = "agent-tab",
        val handedOff: Boolean = false,
        val updatedAt: Long = 0,
        val turns: List<AgentTurnResponse> = emptyList(),
    )

    /** What a turn changed: the files before (Base64, null when new) and a hash of each after. */
    private data class Change(val root: String, val before: Map<String, String?>, val after: Map<String, String?>)

    /** A running or recent turn: its CLI process, events and open questions. */
    private class Turn(val id: String, val sessionId: String, val provider: String, val prompt: String) {
        /**
         * Orders the pruning in `send` and becomes the turn record's start time.
         */
        val startedAt = System.currentTimeMillis()
        val log = TurnLog<AgentEvent>()
        val approvals = ConcurrentHashMap<String, JsonNode>()
        var process: Process? = null
        var input: Writer? = null
        /**
         * How many user messages were written; stdin closes once this many results have come.
         */
        var expected = 1
        /**
         * Read and written only under the turn's monitor.
         */
        var closed = false
        /**
         * Set from a request thread by `stop` and read by `drive` once the process exits.
         */
        @Volatile var stopped: String? = null

        /**
         * Synchronized on the turn, so `steer`, `decide` and the first message never interleave
         * their lines. Before `input` is set, the call does nothing.
         */
        @Synchronized
        fun write(message: Any) {
            input?.apply { write(Json.write(message) + "\n"); flush() }
        }

        /**
         * Closes the writer only once; errors while closing are ignored.
         */
        @Synchronized
        fun close() {
            if (!closed) runCatching { input?.close() }
            closed = true
        }

        /**
         * Child processes are destroyed before the CLI itself; `drive` then finds `stopped` set
         * and ends the turn as "stopped".
         */
        fun stop(why: String) {
            stopped = why
            process?.let { p -> p.descendants().forEach { it.destroy() }; p.destroy() }
        }
    }

    private companion object {
        const val LAUNCH = "launch.json"
        const val SESSIONS = "sessions"
        const val REVERTS = "reverts"
        /**
         * Finished turns kept in memory for `follow`.
         */
        const val KEPT_TURNS = 100
        /**
         * Snapshot limit in bytes: a bigger folder gets an empty snapshot.
         */
        const val SNAPSHOT_BYTES = 50_000_000L
        /**
         * 36 characters of hex digits and dashes, the text shape of `UUID.randomUUID()`.
         */
        val ID = Regex("[0-9a-f-]{36}")
        val DEFAULT_COMMANDS = mapOf("claude-code" to "claude", "codex" to "codex", "gemini-cli" to "gemini")
        /**
         * The CLI runs non-interactively with stream-json on both stdin and stdout. Its permission
         * questions arrive as `control_request` lines answered through `decide`.
         */
        val STREAM_ARGS = listOf("-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose", "--permission-prompt-tool", "stdio")

        /**
         * One stream-json user line holding a single text part.
         */
        fun userMessage(text: String) = mapOf("type" to "user", "message" to mapOf("role" to "user", "content" to listOf(mapOf("type" to "text", "text" to text))))

        /**
         * A string as is; otherwise each part's `text`, one per line, with "" for parts that have
         * none.
         */
        fun text(content: JsonNode): String = if (content.isString) content.asString() else content.joinToString("\n") { it.path("text").asString("") }

        /**
         * Base64 of the SHA-256 of the bytes; null when the path is not a regular file.
         */
        fun hash(file: Path): String? = if (!Files.isRegularFile(file)) null
        else Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
    }
}
