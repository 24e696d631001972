/*
 * Runs project builds for a folder and keeps their results. units merges the detected projects
 * with stored records. build starts background jobs keyed by "root|id", and buildNow runs builds
 * in the caller. buildOne streams a tool's output, splits it into steps at recognised header
 * lines, reads problems out of lines with regexes and records a measure in its finally. Every
 * record change goes through change, which holds a mutex, rewrites the folder's JSON file and
 * publishes the states.
 */
package com.altatix.compiler

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.MetricsResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.ProblemsResponse
import com.altatix.client.response.StepResponse
import com.altatix.client.response.TaskResponse
import com.altatix.client.response.TaskRunResponse
import com.altatix.client.response.UnitResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.VariantResponse
import com.altatix.compiler.structure.Project
import com.altatix.compiler.structure.projects
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/** What the compiler keeps of one unit: its state, the problems of its last build and its recent builds. */
data class UnitRecord(val state: String = "idle", val problems: List<ProblemResponse> = emptyList(), val builds: List<BuildMeasureResponse> = emptyList())

/**
 * Builds the projects of a folder with their own build tools (Maven, npm, Go, Cargo),
 * reads the problems out of the tools' output and keeps each build's measures under the data
 * folder, one JSON file per folder. [toolchains] gives the environment a unit builds with.
 */
class Compiler(data: Path, private val toolchains: suspend (Path, String) -> Map<String, String>) {
    private val store = JsonFiles(data.resolve("compiler"))
    /**
     * A SupervisorJob, so one failing build does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by "root|id". Entries stay after their job ends, and isActive tells whether a build is
     * running.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val lock = Mutex()
    private val foundBuilds = MutableStateFlow<List<BuildFoundResponse>>(emptyList())

    /** The builds found in the folder whose units were listed last. */
    val found: StateFlow<List<BuildFoundResponse>> = foundBuilds
    private val states = MutableStateFlow<List<CompilerStatusResponse>>(emptyList())

    /** Each unit's state in the folder whose unit changed last. */
    val builds: StateFlow<List<CompilerStatusResponse>> = states

    suspend fun units(root: Path, files: List<String>): List<UnitResponse> {
        val found = projects(root, files)
        // Replaced on every call, so it shows only the folder listed last.
        foundBuilds.value = found.map { BuildFoundResponse(it.id, it.name, it.kind, it.dir) }
        val kept = load(root)
        return found.map { p ->
            val record = kept[p.id] ?: UnitRecord()
            UnitResponse(p.id, p.name, p.kind, p.dir, p.manifest, variant(root.resolve(p.dir), p.kind).tool, record.state, record.builds.lastOrNull())
        }
    }

    /** Starts building [ids] in the background; one that is building already goes on. */
    suspend fun build(root: Path, files: List<String>, ids: List<String>): ProblemsResponse {
        for (p in pick(root, files, ids)) {
            val key = "$root|${p.id}"
            // Asking twice for a unit that is still building starts only one job.
            if (jobs[key]?.isActive == true) continue
            // The building state is stored before the job starts, so the problems returned below
            // already show it.
            change(root, p.id) { it.copy(state = "building") }
            // The job runs on this class's scope, so it outlives the caller's request.
            jobs[key] = scope.launch { buildOne(root, p) }
        }
        return problems(root)
    }

    /** Builds [ids] and waits for them, after any build of theirs that is under way. */
    suspend fun buildNow(root: Path, files: List<String>, ids: List<String>): ProblemsResponse {
        for (p in pick(root, files, ids)) {
            // Any background build of the unit finishes first so the two never overlap. The build
            // then runs in the caller's coroutine, one unit after another in the order of ids.
            jobs["$root|${p.id}"]?.join()
            buildOne(root, p)
        }
        return problems(root)
    }

    suspend fun stop(root: Path, id: String): ProblemsResponse {
        // Only a job that is still active can be stopped; any other gets 409.
        val job = jobs["$root|$id"]?.takeIf { it.isActive } ?: throw CompilerException(409, "$id is not building.")
        job.cancel()
        // join waits for buildOne's finally, so the returned states already show the stopped
        // build.
        job.join()
        return problems(root)
    }

    suspend fun problems(root: Path): ProblemsResponse {
        val kept = load(root)
        return ProblemsResponse(statesOf(kept), kept.values.flatMap { it.problems })
    }

    private fun statesOf(kept: Map<String, UnitRecord>) =
        kept.map { (id, r) -> CompilerStatusResponse(id, r.state, r.problems.count { it.severity == ERROR }, r.problems.count { it.severity == WARNING }) }

    /** Forgets the problems of [ids] (all units when empty); their measures stay. */
    suspend fun clear(root: Path, ids: List<String>): ProblemsResponse {
        // Only units with a record are cleared, and ids without one are ignored.
        load(root).keys.filter { ids.isEmpty() || it in ids }.forEach { id -> change(root, id) { it.copy(problems = emptyList()) } }
        return problems(root)
    }

    suspend fun metrics(root: Path, unit: String): MetricsResponse =
        MetricsResponse(unit, load(root)[unit]?.builds ?: throw CompilerException(404, "$unit has not been built."))

    suspend fun measure(root: Path, unit: String, id: String): BuildMeasureResponse =
        metrics(root, unit).builds.firstOrNull { it.id == id } ?: throw CompilerException(404, "There is no build $id of $unit.")

    /** How one step went in each build of [unit]; with [file], only the problems in that file count. */
    suspend fun task(root: Path, unit: String, name: String, file: String?): TaskResponse {
        // Builds without the named step are skipped. A file with no problems in a run counts 0 for
        // that run.
        val runs = metrics(root, unit).builds.mapNotNull { b ->
            b.steps.firstOrNull { it.name == name }?.let { s ->
                TaskRunResponse(b.id, b.startedAt, s.millis, if (file == null) s.errors + s.warnings else s.files[file] ?: 0)
            }
        }
        if (runs.isEmpty()) throw CompilerException(404, "No build of $unit has a step $name.")
        return TaskResponse(unit, name, file, runs)
    }

    /** The tool that builds a [kind] project in [dir]: its own wrapper where it has one. */
    fun variant(dir: Path, kind: String): VariantResponse {
        // A wrapper counts only when it is executable.
        fun own(name: String) = Files.isExecutable(dir.resolve(name))
        // Maven prefers ./mvnw, the only variant marked true. For npm, yarn.lock wins over
        // pnpm-lock.yaml, else npm is used. Every kind other than maven, npm and go is built with
        // cargo.
        return when (kind) {
            "maven" -> if (own("mvnw")) VariantResponse("mvnw", listOf("./mvnw", "-B", "clean", "compile"), true) else VariantResponse("mvn", listOf("mvn", "-B", "clean", "compile"), false)
            "npm" -> (if (Files.exists(dir.resolve("yarn.lock"))) "yarn" else if (Files.exists(dir.resolve("pnpm-lock.yaml"))) "pnpm" else "npm")
                .let { VariantResponse(it, listOf(it, "run", "build"), false) }
            "go" -> VariantResponse("go", listOf("go", "build", "./..."), false)
            else -> VariantResponse("cargo", listOf("cargo", "build", "--message-format=short"), false)
        }
    }

    /** Whether a unit has something to build: npm builds run the package's build script. */
    fun buildable(root: Path, kind: String, manifest: String) =
        kind != "npm" || Json.mapper.readTree(Files.readString(root.resolve(manifest))).path("scripts").has("build")

    private fun pick(root: Path, files: List<String>, ids: List<String>): List<Project> {
        val all = projects(root, files)
        // Projects are scanned again on every request, and an empty id list is refused with 400.
        if (ids.isEmpty()) throw CompilerException(400, "Say which projects to build.")
        return ids.map { id ->
            val p = all.firstOrNull { it.id == id } ?: throw CompilerException(404, "There is no project $id here.")
            if (!buildable(root, p.kind, p.manifest)) throw CompilerException(422, "$id has no build script.")
            p
        }
    }

    private suspend fun buildOne(root: Path, p: Project) {
        val dir = root.resolve(p.dir)
        val command = variant(dir, p.kind).command
        val started = System.currentTimeMillis()
        // Output before the first step header goes to a step named after the tool, such as "mvn"
        // or "./mvnw".
        val steps = mutableListOf(Step(command.first(), started))
        // Equal problems reported again are dropped, and the set keeps first-seen order.
        val problems = LinkedHashSet<ProblemResponse>()
        var exit: Int? = null
        // Stays "stopped" when cancellation skips both assignments below.
        var result = "stopped"
        try {
            exit = runLines(command, dir, toolchains(root, p.id)) { line ->
                stepName(line)?.let { steps.last().end = System.currentTimeMillis(); steps += Step(it, System.currentTimeMillis()) }
                val step = steps.last()
                step.lines++
                problem(line, root, dir, p.id, step.name)?.takeIf { problems.add(it) }?.let { step.problems += it }
            }
            result = if (exit == 0) "passed" else "failed"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the job ends cancelled, and the finally still records it
            // as stopped.
            throw e
        } catch (e: Exception) {
            result = "failed"
            // A tool that cannot start is recorded as one error at 0:0 of the manifest. It is
            // added only to the build's problems, not to any step's counts.
            problems += ProblemResponse(p.id, p.manifest, 0, 0, ERROR, "${command.first()} could not run: ${e.message}", steps.last().name)
        } finally {
            val end = System.currentTimeMillis()
            steps.last().end = end
            val measure = BuildMeasureResponse(
                UUID.randomUUID().toString(), p.id, command, started, end - started, result, exit,
                problems.count { it.severity == ERROR }, problems.count { it.severity == WARNING }, steps.map { it.response() },
            )
            // NonCancellable lets a stopped build still take the lock and write its record instead
            // of being cut off.
            withContext(NonCancellable) {
                // The state and problems are replaced, while builds keep only the latest KEPT: a
                // 21st measure drops the oldest.
                change(root, p.id) { it.copy(state = result, problems = problems.toList(), builds = (it.builds + measure).takeLast(KEPT)) }
            }
        }
    }

    private class Step(val name: String, val start: Long) {
        /**
         * A step that is never closed lasts 0 milliseconds.
         */
        var end = start
        var lines = 0
        val problems = mutableListOf<ProblemResponse>()

        fun response() = StepResponse(
            name, end - start, lines, problems.count { it.severity == ERROR }, problems.count { it.severity == WARNING },
            problems.groupingBy { it.path }.eachCount(),
        )
    }

    /**
     * The read, edit and write of a folder's file happen under the lock, so two units building in
     * one folder do not overwrite each other's records. builds then shows the states of that
     * folder.
     */
    private suspend fun change(root: Path, id: String, edit: (UnitRecord) -> UnitRecord) = lock.withLock {
        val kept = load(root).toMutableMap()
        kept[id] = edit(kept[id] ?: UnitRecord())
        withContext(Dispatchers.IO) { store.write(folderFile(root), kept) }
        states.value = statesOf(kept)
    }

    private suspend fun load(root: Path): Map<String, UnitRecord> =
        withContext(Dispatchers.IO) { store.read(folderFile(root), RECORDS) { emptyMap() } }

    companion object {
        const val ERROR = "error"
        const val WARNING = "warning"
        private const val KEPT = 20
        private val RECORDS = object : TypeReference<Map<String, UnitRecord>>() {}

        // Maven's javac and kotlinc lines: `[WARNING] /a/B.java:[3,9] text`, `[ERROR] file:///a/B.kt:3:9 text`.
        private val MAVEN = Regex("^\\[(ERROR|WARNING)]\\s+(?:file://)?(/\\S+?):(?:\\[(\\d+),(\\d+)]|(\\d+):(\\d+))\\s*(.*)$")
        // tsc: `src/a.ts(3,9): error TS2322: text`.
        private val TSC = Regex("^(\\S.*?)\\((\\d+),(\\d+)\\): (error|warning) \\w+: (.*)$")
        // gcc, Go, Cargo's short format, ESLint's unix format: `a.go:3:9: text`, `src/main.rs:3:9: warning: text`.
        private val PLAIN = Regex("^(?:vet: )?(\\S[^:\\s]*?):(\\d+):(\\d+):\\s+(?:(error|warning)(?:\\[\\w+])?:\\s*)?(.*)$")
        /**
         * A Maven plugin header becomes "plugin:goal @ module", an npm script header "> pkg@ver
         * script" becomes the script's name, and a Cargo "Compiling crate" line becomes "compile
         * crate".
         */
        private val STEPS = listOf(
            Regex("^\\[INFO] --- (?:[\\w.-]+:)?([\\w.-]+):[\\w.-]+:([\\w-]+) .*@ (\\S+) ---$") to { m: MatchResult -> "${m.groupValues[1]}:${m.groupValues[2]} @ ${m.groupValues[3]}" },
            Regex("^> \\S+@\\S+ (\\S+)$") to { m: MatchResult -> m.groupValues[1] },
            Regex("^\\s*Compiling (\\S+) ") to { m: MatchResult -> "compile ${m.groupValues[1]}" },
        )

        /**
         * The first pattern that matches names the step, and lines that match none give null.
         */
        fun stepName(line: String): String? = STEPS.firstNotNullOfOrNull { (regex, name) -> regex.find(line)?.let(name) }

        /** The problem a line of build output reports, if it reports one. */
        fun problem(line: String, root: Path, dir: Path, unit: String, step: String): ProblemResponse? {
            fun at(path: String, l: String, c: String, severity: String, message: String): ProblemResponse {
                // Relative paths in tool output are taken from the unit's folder, and absolute
                // ones stay as they are.
                val file = dir.resolve(path).normalize()
                // Shown relative to the root when inside it, else as the full path.
                val shown = if (file.startsWith(root)) root.relativize(file).toString() else file.toString()
                return ProblemResponse(unit, shown, l.toInt(), c.toInt(), severity, message.trim(), step)
            }
            MAVEN.find(line)?.let { m ->
                val g = m.groupValues
                return at(g[2], g[3].ifEmpty { g[5] }, g[4].ifEmpty { g[6] }, g[1].lowercase(), g[7])
            }
            TSC.find(line)?.let { m -> return at(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4], m.groupValues[5]) }
            // Bracketed log lines that are not Maven problems are dropped here and never tried
            // against PLAIN.
            if (line.startsWith("[")) return null
            // "a.go:3:9: undefined: x" has no severity word, so it becomes an error at 3:9 with
            // the message "undefined: x".
            return PLAIN.find(line)?.let { m -> at(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4].ifEmpty { ERROR }, m.groupValues[5]) }
        }
    }
}
