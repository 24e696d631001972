/*
 * Names running processes for the live wire and opens taps for runs whose port was moved. Names
 * given by edit live in a StateFlow mirrored to a JSON file, and owners combines them with the
 * runner's runs, falling back to each run's own name. A coroutine started at construction watches
 * every update of the runs. It closes the taps of runs that ended and opens one for each live run
 * that frontDoors reports as moved. The companion's helpers read an address or a platform out of a
 * command's words.
 */
package com.altatix.cli.runner

import com.altatix.assistant.JsonFiles
import com.altatix.client.response.RunResponse
import com.altatix.livewire.LiveWire
import com.altatix.livewire.LiveWireException
import com.altatix.livewire.model.Role
import com.altatix.livewire.model.TapRequest
import com.altatix.runner.Runner
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * The runs of the Run panel as the live wire shows them: each under its configuration's name, or
 * the name given here (kept in [data]/deployables.json). A run whose API port the front doors moved
 * gets a tap on the port it declared, for as long as it runs.
 */
class RunnerDeployables(data: Path, private val runner: Runner, private val frontDoors: FrontDoors, private val livewire: LiveWire, scope: CoroutineScope) {
    /**
     * role is the lower-case name of a Role, or null when none was given.
     */
    data class Deployable(val name: String, val role: String?)

    private val files = JsonFiles(data)
    /**
     * Loaded once at construction; a missing file means no edits.
     */
    private val edits = MutableStateFlow(files.read(FILE, EDITS) { emptyMap() })
    /**
     * Maps a run id to its tap id; only the runs collector below touches it, one update at a time.
     */
    private val doors = HashMap<String, String>()

    /** The deployable's name of each running process. */
    val owners: StateFlow<Map<Long, String>> = combine(runner.runs, edits) { runs, named ->
        runs.filter { it.endedAt == null && it.pid != null }.associate { it.pid!! to (named[it.configurationId]?.name ?: it.name) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    init {
        // Runs for the scope's whole life; each emission carries the full run list, and the taps
        // are brought in line with it.
        scope.launch { runner.runs.collect { tapMoved(it) } }
    }

    fun edit(id: String, name: String, role: String?) {
        if (name.isBlank()) throw LiveWireException(400, "Give the deployable a name.")
        // Role.of decides validity; an unknown role is a 400 that lists every role in lower case.
        if (role != null && Role.of(role) == null) throw LiveWireException(400, "A role is one of ${Role.entries.joinToString { it.name.lowercase() }}.")
        // The lock keeps the map update and the file write together, so two edits cannot leave
        // older contents on disk.
        synchronized(this) {
            // The id is matched against a run's configurationId in owners; a second edit for the
            // same id replaces the first.
            edits.value += id to Deployable(name.trim(), role?.lowercase())
            files.write(FILE, edits.value)
        }
    }

    /** The role the deployable [id] was given here, if any. */
    fun role(id: String): String? = edits.value[id]?.role

    private fun tapMoved(runs: List<RunResponse>) {
        // Taps go by run, so a restarted run gets a tap to the port it was moved to this time.
        val live = runs.filter { it.endedAt == null }.associateBy { it.id }
        // The tap of a run that is no longer live is closed and forgotten; a failed close is
        // ignored.
        doors.keys.filter { it !in live }.forEach { id -> doors.remove(id)?.let { runCatching { livewire.close(it) } } }
        live.values.forEach { run ->
            val move = frontDoors.moved(run.configurationId) ?: return@forEach
            if (run.id !in doors) {
                // The tap listens on the declared port, move.from, and forwards to the moved port
                // on 127.0.0.1. It opens once per run id, and since a failed open records nothing,
                // the next runs update tries again.
                runCatching { livewire.open(TapRequest("127.0.0.1:${move.to}", move.from, run.name)) }.onSuccess { doors[run.id] = it.id }
            }
        }
    }

    companion object {
        private const val FILE = "deployables.json"
        private val EDITS = object : TypeReference<Map<String, Deployable>>() {}
        private val URL = Regex("https?://[^\\s'\"]+")
        private val HOST_PORT = Regex("(localhost|127\\.0\\.0\\.1|0\\.0\\.0\\.0):(\\d{2,5})")
        private val PORT = Regex("(?:--port|-p|PORT)[= ](\\d{2,5})")

        /** The address a command says it serves on, as a URL. */
        fun addressIn(words: List<String>): String? {
            val text = words.joinToString(" ")
            // Tried in order: a full http or https URL, then a local host with a port, then a port
            // flag or PORT setting; for example, npm start --port 3000 gives localhost on port
            // 3000 as a URL.
            return URL.find(text)?.value ?: HOST_PORT.find(text)?.let { "http://${it.value}" } ?: PORT.find(text)?.let { "http://localhost:${it.groupValues[1]}" }
        }

        /** The platform a run is on: its toolchain, else read off the program it starts. */
        fun platformOf(words: List<String>, appUrl: String?, toolchain: String?): String? {
            // A non-blank toolchain wins, lower-cased.
            toolchain?.takeIf { it.isNotBlank() }?.let { return it.lowercase() }
            // The program is the first word's last path part, so /usr/bin/python3 gives python3;
            // with no words, an app URL means web.
            val program = words.firstOrNull()?.trim()?.substringBefore(' ')?.substringAfterLast('/')?.lowercase() ?: return appUrl?.let { "web" }
            // Platforms are matched by name prefix in map order, so gradlew counts as java; with
            // no match, an app URL means web, else the platform is null.
            return PLATFORMS.entries.firstOrNull { (_, names) -> names.any { program.startsWith(it) } }?.key ?: appUrl?.let { "web" }
        }

        private val PLATFORMS = mapOf(
            "node" to listOf("node", "npm", "npx", "yarn", "pnpm", "bun", "deno"),
            "python" to listOf("python", "uvicorn", "gunicorn", "flask", "django", "poetry", "uv"),
            "java" to listOf("java", "mvn", "gradle"),
            "go" to listOf("go"),
            "ruby" to listOf("ruby", "rails", "bundle"),
        )
    }
}
