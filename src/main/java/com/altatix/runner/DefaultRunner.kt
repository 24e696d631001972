/*
 * Stores run configurations per folder and runs them as child processes, keeping what each run
 * prints and samples of its processes. launch records a Live entry and a RunResponse, starts the
 * process, then starts readers for stdout and stderr, a sampler every second and a waiter that
 * ends the run once both readers are done. Output goes into a per-run log whose byte offsets keep
 * growing while old events are dropped, and output and follow page through it. stop, close and
 * follow wait on the runs flow or on a run's end offset. The AI model proposes or drafts
 * configurations, parsed from the first JSON value in its answer.
 */
package com.altatix.runner

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DockerContainerResponse
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunProcessStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.process.ProcessRunLauncher
import com.altatix.runner.process.RunLauncher
import com.altatix.runner.process.RunProcess
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.DeserializationFeature

/**
 * Keeps each folder's run configurations in `.wtfcode/run-configurations.json` inside it, and
 * starts, watches and stops their runs as processes of this machine.
 */
class DefaultRunner(
    private val launcher: RunLauncher = ProcessRunLauncher(),
    private val launchEnvironment: (RunConfigurationResponse, Map<String, String>) -> Map<String, String> = { _, env -> env },
    private val models: () -> AiModels = { throw AiFailure("AI_OFF", "Set up a model in the assistant first.") },
    private val root: () -> Path? = { null },
) : Runner {
    // SupervisorJob keeps one run's failing coroutine from cancelling the others; close cancels
    // them all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The folder each configuration id was read from, so calls given only an id can find its file.
    private val folders = ConcurrentHashMap<String, Path>()
    // Runs by run id, kept after they end so output, stats and restart still work for them.
    private val live = ConcurrentHashMap<String, Live>()
    // All runs, oldest first; put and update change it only under synchronized(state).
    private val state = MutableStateFlow<List<RunResponse>>(emptyList())
    override val runs: StateFlow<List<RunResponse>> = state

    /** A run with what it printed, in memory, and its last stats. */
    private class Live(val configuration: RunConfigurationResponse, val root: Path) {
        /**
         * Guarded by locking the Live itself, in print and output.
         */
        val events = ArrayList<RunOutputEvent>()
        /**
         * The offset just past the last dropped event; output before it is gone.
         */
        var kept = 0L
        /**
         * Bytes printed so far, which is the offset the next event gets; followers wait for it to
         * grow.
         */
        val end = MutableStateFlow(0L)
        val stats = MutableStateFlow(RunStats(false, emptyList(), 0, 0))
        /**
         * Null until the launcher returns, and stays null if launching fails.
         */
        var process: RunProcess? = null
        /**
         * Set before stopping, so the waiter records the run as stopped rather than exited or
         * failed.
         */
        var stopping = false
    }

    override fun configurations(folder: Path): List<RunConfigurationResponse> = read(folder).onEach { folders[it.id] = folder }

    override fun save(folder: Path, definition: RunConfigurationRequest, configId: String?): RunConfigurationResponse {
        check(definition)
        // A new configuration gets the first 8 characters of a random UUID; a given id replaces
        // the configuration with that id in place, or is appended when none has it.
        val saved = RunConfigurationResponse(configId ?: UUID.randomUUID().toString().take(8), definition)
        val all = read(folder)
        write(folder, if (all.any { it.id == saved.id }) all.map { if (it.id == saved.id) saved else it } else all + saved)
        folders[saved.id] = folder
        return saved
    }

    override fun reorder(folder: Path, ids: List<String>): List<RunConfigurationResponse> {
        val all = read(folder)
        // Listed ids come first in the given order, unknown ones are dropped, then the rest in
        // their old order: [c, a] over [a, b, c] gives [c, a, b].
        val ordered = ids.mapNotNull { id -> all.firstOrNull { it.id == id } } + all.filter { it.id !in ids }
        write(folder, ordered)
        return ordered
    }

    override fun delete(id: String) {
        val folder = folder(id) ?: throw RunnerException(404, "There is no run configuration $id.")
        write(folder, read(folder).filter { it.id != id })
        folders.remove(id)
    }

    override suspend fun start(configId: String): RunResponse {
        val (configuration, folder) = configuration(configId)
        return launch(configuration, folder)
    }

    override suspend fun startAll(id: String): List<RunResponse> = startAll(id, emptySet())

    // seen holds the ids of the groups being expanded on the way down.
    private suspend fun startAll(id: String, seen: Set<String>): List<RunResponse> {
        val (configuration, folder) = configuration(id)
        val launch = configuration.definition.launch
        // A group that names itself, directly or through another, starts each member once.
        return if (launch.mode == "group") launch.members.filter { it !in seen }.flatMap { startAll(it, seen + id) }
        else listOf(launch(configuration, folder))
    }

    override suspend fun startAll(ids: List<String>): List<RunResponse> = ids.flatMap { startAll(it) }

    override suspend fun stopAll(id: String): List<RunResponse> {
        val (configuration, _) = configuration(id)
        // Stops the group's own runs and those of its direct members that are still going, not
        // members of nested groups.
        val members = configuration.definition.launch.members.takeIf { configuration.definition.launch.mode == "group" }.orEmpty()
        return state.value.filter { (it.configurationId == id || it.configurationId in members) && it.endedAt == null }.map { stop(it.id) }
    }

    override suspend fun startUnsaved(folder: Path, key: String, definition: RunConfigurationRequest): RunResponse {
        check(definition)
        // Starting it again replaces the run it had.
        state.value.filter { it.configurationId == key && it.endedAt == null }.forEach { stop(it.id) }
        return launch(RunConfigurationResponse(key, definition), folder)
    }

    override suspend fun startProfiled(id: String, env: Map<String, String>): RunResponse {
        val (configuration, folder) = configuration(id)
        val definition = configuration.definition
        // A tool's JAVA_TOOL_OPTIONS (debugger, recorder, capture) go after the run's own.
        val joined = env.mapValues { (k, v) -> if (k == "JAVA_TOOL_OPTIONS") listOfNotNull(definition.env[k], v).joinToString(" ") else v }
        // Any other variable the tool gives overrides the run's own of the same name.
        return launch(configuration.copy(definition = definition.copy(env = definition.env + joined)), folder)
    }

    override fun run(id: String): RunResponse = state.value.firstOrNull { it.id == id } ?: throw gone(id)

    override suspend fun stop(id: String): RunResponse {
        val live = live[id] ?: throw gone(id)
        live.stopping = true
        // process.stop may block, so it runs on the IO dispatcher and can be interrupted.
        live.process?.let { process -> runInterruptible(Dispatchers.IO) { process.stop() } }
        // Waits up to 10 seconds for the waiter to mark the run ended; after that the run is
        // returned as it stands, possibly still running.
        withTimeoutOrNull(10_000) { runs.first { all -> all.firstOrNull { it.id == id }?.endedAt != null } }
        return run(id)
    }

    override suspend fun restart(id: String): RunResponse {
        val live = live[id] ?: throw gone(id)
        // A restart is a new run with a new id, from the configuration and folder captured at
        // launch, profiled env included; the old run is stopped first if still going.
        if (run(id).endedAt == null) stop(id)
        return launch(live.configuration, live.root)
    }

    override fun stats(id: String): StateFlow<RunStats> = (live[id] ?: throw gone(id)).stats

    // A page starts at the first event at or after fromOffset and adds events while their bytes
    // fit in maxBytes; the first one is always taken, however big. An offset inside an event skips
    // that event.
    override fun output(runId: String, fromOffset: Long, maxBytes: Int): RunOutputResponse {
        val live = live[runId] ?: throw gone(runId)
        synchronized(live) {
            val page = ArrayList<RunOutputEvent>()
            var bytes = 0
            for (event in live.events) {
                if (event.offset < fromOffset) continue
                val size = event.text.toByteArray().size
                if (page.isNotEmpty() && bytes + size > maxBytes) break
                page += event
                bytes += size
            }
            // next is just past the last event given; with nothing to give it is fromOffset moved
            // past dropped output and capped at end, so asking from 600 when end is 500 gives 500.
            val next = page.lastOrNull()?.let { it.offset + it.text.toByteArray().size } ?: maxOf(fromOffset, live.kept).coerceAtMost(live.end.value)
            return RunOutputResponse(page, next, live.end.value)
        }
    }

    override fun outputStats(id: String): RunOutputStats {
        val live = live[id] ?: throw gone(id)
        return RunOutputStats(live.end.value, live.stats.value.ended)
    }

    // Emits pages from after until the run has ended and everything up to end was given, waiting
    // up to a second whenever caught up.
    override fun follow(id: String, after: Long): Flow<RunOutputResponse> = flow {
        val live = live[id] ?: throw gone(id)
        var at = after
        while (true) {
            val page = output(id, at, Runner.PAGE_BYTES)
            // Empty too, so a follower waiting on something other than output re-checks each second.
            emit(page)
            at = page.next
            // ended is checked only once caught up, so output printed before the end is still
            // delivered.
            if (at >= live.end.value) {
                if (live.stats.value.ended) break
                // Wakes on new output, or after a second.
                withTimeoutOrNull(1_000) { live.end.first { it > at } }
            }
        }
    }

    // Flattens follow's pages into single events, in order.
    override fun stream(id: String): Flow<RunOutputEvent> = follow(id).flatMapConcat { it.events.asFlow() }

    // Lists every container, running or not, from docker ps's one-JSON-object-per-line output; any
    // failure, such as no docker on the path, gives an empty list.
    override fun dockerContainers(folder: Path): List<DockerContainerResponse> = runCatching {
        val process = ProcessBuilder("docker", "ps", "-a", "--format", "{{json .}}").directory(folder.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.map { line ->
            val row = Json.mapper.readTree(line)
            // Missing fields read as empty strings.
            DockerContainerResponse(row.path("ID").asString(""), row.path("Names").asString(""), row.path("Image").asString(""), row.path("State").asString(""), row.path("Ports").asString(""))
        }.also { process.waitFor(10, TimeUnit.SECONDS) }
    }.getOrDefault(emptyList())

    override suspend fun watchDocker(folder: Path, id: String): RunResponse {
        val container = dockerContainers(folder).firstOrNull { it.id == id || it.name == id }
            ?: throw RunnerException(404, "There is no container $id.")
        // A container's logs are followed as an unsaved exec run keyed docker:<container id>, so
        // watching the same container again stops the earlier follow.
        val follow = RunConfigurationRequest("logs of ${container.name}", RunLaunch("exec", executable = "docker", args = listOf("logs", "-f", container.id)))
        return startUnsaved(folder, "docker:${container.id}", follow)
    }

    override fun suggestions(folder: Path, files: List<String>) = Suggestions.of(folder, files)

    override suspend fun discover(folder: Path, files: List<String>): List<RunSuggestionResponse> {
        val found = suggestions(folder, files)
        val answer = models().ask(INSTRUCTIONS + " Answer with a JSON array of configurations and nothing else.", context(files, found))
        // An answer with no parsable list gives no proposals rather than an error.
        val proposed = firstJson(answer.text, '[', object : TypeReference<List<RunConfigurationRequest>>() {}).orEmpty()
        // Build-file suggestions come first; model proposals with a blank name or a name already
        // found are dropped, and the rest are marked as from the model.
        return found + proposed.filter { it.name.isNotBlank() && found.none { s -> s.definition.name == it.name } }.map { RunSuggestionResponse(it, "model") }
    }

    override suspend fun draft(folder: Path, files: List<String>, asked: String, mentions: List<String>): RunConfigurationRequest {
        val question = "The person asks: $asked\nThey point at: ${mentions.joinToString()}\n\n" + context(files, suggestions(folder, files))
        val answer = models().ask(INSTRUCTIONS + " Answer with one JSON configuration and nothing else.", question)
        // The first { from which a whole configuration parses wins; none gives 422 quoting the
        // start of the answer.
        return firstJson(answer.text, '{', object : TypeReference<RunConfigurationRequest>() {})
            ?: throw RunnerException(422, "The model wrote no configuration: ${answer.text.take(200)}")
    }

    override suspend fun ask(folder: Path, files: List<String>, request: RunAskRequest): RunAnswerResponse {
        val question = "${request.question}\nThey point at: ${request.mentions.joinToString()}\n\n" + context(files, suggestions(folder, files))
        val answer = models().ask("You help someone run the apps of their code folder.", question).text
        // The proposal is optional: without a parsable object, or with a blank name, only the text
        // comes back.
        val proposed = firstJson(answer, '{', object : TypeReference<RunConfigurationRequest>() {})?.takeIf { it.name.isNotBlank() }
        return RunAnswerResponse(answer, listOfNotNull(proposed).map { RunSuggestionResponse(it, "model") })
    }

    // Gives each process 10 seconds to stop and waits as long for all runs to end.
    override fun shutdown() = close(force = false, timeoutMillis = 10_000)

    override fun close(force: Boolean, timeoutMillis: Long) {
        // Marked stopping first, so their waiters record them as stopped.
        live.values.forEach { live ->
            live.stopping = true
            // force passes 0 to stop; otherwise each process gets timeoutMillis.
            live.process?.let { if (force) it.stop(0) else it.stop(timeoutMillis) }
        }
        // Blocks the caller until every run has ended or the timeout passes; the scope is
        // cancelled either way, ending readers, samplers and waiters still running.
        runBlocking { withTimeoutOrNull(timeoutMillis) { runs.first { all -> all.all { it.endedAt != null } } } }
        scope.cancel()
    }

    private suspend fun launch(configuration: RunConfigurationResponse, root: Path): RunResponse {
        val definition = configuration.definition
        // Run ids are the first 12 characters of a random UUID.
        val runId = UUID.randomUUID().toString().take(12)
        val live = Live(configuration, root)
        // Registered and listed as starting before the launcher is called, so a failed launch
        // still leaves a run with its output.
        this.live[runId] = live
        put(RunResponse(runId, configuration.id, definition.name, "starting", null, System.currentTimeMillis(), null, root.toString(), definition.appUrl))
        // cwd is resolved against the folder, so "." gives the folder and app/../web gives
        // folder/web; env goes through launchEnvironment, which by default returns it unchanged.
        val prepared = configuration.copy(
            definition = definition.copy(
                cwd = root.resolve(definition.cwd).normalize().toString(),
                env = launchEnvironment(configuration, definition.env),
            ),
        )
        val process = try {
            launcher.launch(prepared, scope)
        } catch (e: Exception) {
            // The failure reason is written to the run's stderr, and the run ends as launch_failed
            // with no exit code.
            print(live, "stderr", "Could not start ${definition.name}: ${e.message}\n")
            end(runId, live, "launch_failed", null)
            return run(runId)
        }
        live.process = process
        update(runId) { it.copy(state = "running", pid = process.pid) }
        // One reader per stream; the waiter joins both, so a run ends only after all its output is
        // kept.
        val readers = listOf(
            scope.launch { read(live, "stdout", process.process.inputStream) },
            scope.launch { read(live, "stderr", process.process.errorStream) },
        )
        scope.launch {
            while (process.process.isAlive) {
                val sampled = sample(process)
                // A run that ended while it was sampled stays ended.
                live.stats.update { if (it.ended) it else sampled }
                delay(1_000)
            }
        }
        scope.launch {
            // Waits for exit interruptibly, so cancelling the scope stops the wait.
            val code = runInterruptible { process.process.waitFor() }
            readers.forEach { it.join() }
            // stopping wins over the exit code, so a stopped run that exits 1 is still stopped;
            // otherwise 0 means exited and anything else failed.
            end(runId, live, if (live.stopping) "stopped" else if (code == 0) "exited" else "failed", code)
        }
        return run(runId)
    }

    private fun end(runId: String, live: Live, state: String, code: Int?) {
        // Clears the process list and memory and marks stats ended, so samplers and followers see
        // the end; the CPU total is left as it was.
        live.stats.value = live.stats.value.copy(ended = true, processes = emptyList(), rssBytes = 0)
        update(runId) { it.copy(state = state, endedAt = System.currentTimeMillis(), exitCode = code) }
    }

    private fun read(live: Live, stream: String, input: InputStream) {
        // Reads line by line until the stream closes; each line is kept with a newline added, so
        // \r\n endings become \n.
        input.bufferedReader().useLines { lines -> lines.forEach { print(live, stream, it + "\n") } }
    }

    // Keeps the last MAX_KEPT bytes of output; offsets go on counting past what was dropped.
    private fun print(live: Live, stream: String, text: String) = synchronized(live) {
        // An event's offset is the byte count before it: events of 5 and 7 bytes get offsets 0 and
        // 5, and end becomes 12.
        val at = live.end.value
        live.events += RunOutputEvent(System.currentTimeMillis(), text, stream, at)
        // Drops the oldest events while more than MAX_KEPT bytes lie between the drop point and
        // this event's start, always keeping this newest one.
        while (at - live.kept > MAX_KEPT && live.events.size > 1) {
            val dropped = live.events.removeAt(0)
            live.kept = dropped.offset + dropped.text.toByteArray().size
        }
        // Sizes are UTF-8 byte counts, so é counts 2, the same count output uses.
        live.end.value = at + text.toByteArray().size
    }

    private fun sample(process: RunProcess): RunStats {
        // The process and all its descendants; only the living ones are reported.
        val handles = listOf(process.process.toHandle()) + process.process.descendants().toList()
        val processes = handles.filter { it.isAlive }.map { handle ->
            val info = handle.info()
            val rss = runCatching {
                // VmRSS in /proc/<pid>/status is in kB, so "VmRSS: 2048 kB" gives 2097152 bytes;
                // where the file cannot be read, as off Linux, it counts 0.
                Files.readAllLines(Path.of("/proc/${handle.pid()}/status")).first { it.startsWith("VmRSS:") }.split(Regex("\\s+"))[1].toLong() * 1024
            }.getOrDefault(0L)
            RunProcessStats(
                handle.pid(), info.startInstant().map { it.toEpochMilli() }.orElse(0), info.commandLine().orElse(""),
                info.totalCpuDuration().map { it.toMillis() }.orElse(0), rss,
            )
        }
        // Totals over the living processes; a sample always says not ended, and the sampler keeps
        // an ended state over it.
        return RunStats(false, processes, processes.sumOf { it.cpuMillis }, processes.sumOf { it.rssBytes })
    }

    private fun put(run: RunResponse) = synchronized(state) { state.value = state.value + run }

    private fun update(id: String, change: (RunResponse) -> RunResponse) = synchronized(state) {
        state.value = state.value.map { if (it.id == id) change(it) else it }
    }

    private fun configuration(id: String): Pair<RunConfigurationResponse, Path> {
        // The folder is found first, then its file is read again, so a configuration edited on
        // disk is used as it now stands.
        val folder = folder(id) ?: throw RunnerException(404, "There is no run configuration $id.")
        return (read(folder).firstOrNull { it.id == id } ?: throw RunnerException(404, "There is no run configuration $id.")) to folder
    }

    // After a restart only the open folder's configurations are read again, on a miss.
    private fun folder(id: String): Path? = folders[id] ?: root()?.let { configurations(it); folders[id] }

    // The first missing piece names the error; a mode other than exec, shell or group is refused
    // with its own message, and a complete definition returns quietly.
    private fun check(definition: RunConfigurationRequest) {
        val launch = definition.launch
        val missing = when {
            definition.name.isBlank() -> "a name"
            launch.mode == "exec" && launch.executable.isNullOrBlank() -> "a program to run"
            launch.mode == "shell" && launch.command.isNullOrBlank() -> "a command"
            launch.mode == "group" && launch.members.isEmpty() -> "the configurations it starts"
            launch.mode !in setOf("exec", "shell", "group") -> return reject("A run starts as exec, shell or group.")
            else -> return
        }
        reject("A run configuration needs $missing.")
    }

    private fun reject(message: String): Nothing = throw RunnerException(400, message)

    private fun gone(id: String) = RunnerException(404, "There is no run $id.")

    private fun file(folder: Path) = folder.resolve(".wtfcode").resolve("run-configurations.json")

    // A missing or unreadable file reads as no configurations.
    private fun read(folder: Path): List<RunConfigurationResponse> = runCatching {
        Json.mapper.readValue(file(folder).toFile(), object : TypeReference<List<RunConfigurationResponse>>() {})
    }.getOrDefault(emptyList())

    private fun write(folder: Path, all: List<RunConfigurationResponse>) {
        val target = file(folder)
        Files.createDirectories(target.parent)
        // Written to a temporary file beside the target, then moved over it in one atomic step, so
        // a reader sees the old list or the new one; finally removes the temporary file if the
        // move did not happen.
        val temp = Files.createTempFile(target.parent, "run-", ".tmp")
        try {
            Json.mapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), all)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    // The first JSON value in a model's text that reads as [type], from an [open] bracket on.
    private fun <T> firstJson(text: String, open: Char, type: TypeReference<T>): T? =
        text.indices.filter { text[it] == open }.firstNotNullOfOrNull { at ->
            runCatching { Json.mapper.readerFor(type).without(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue<T>(text.substring(at)) }.getOrNull()
        }

    // At most 300 file names go to the model, followed by the definitions found in build files as
    // JSON.
    private fun context(files: List<String>, found: List<RunSuggestionResponse>) =
        "Files:\n" + files.take(300).joinToString("\n") + "\n\nFound in build files:\n" + Json.write(found.map { it.definition })

    private companion object {
        // 4 shl 20 is 4194304 bytes, 4 MiB of output kept per run.
        const val MAX_KEPT = 4L shl 20
        const val INSTRUCTIONS =
            "You write run configurations for a code folder: {name, launch: {mode: exec|shell, executable, command, args}, cwd, env, appUrl}."
    }
}
