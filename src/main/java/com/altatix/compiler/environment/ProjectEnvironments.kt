package com.altatix.compiler.environment

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.ChoiceResponse
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.EnvironmentRunResponse
import com.altatix.client.response.PinResponse
import com.altatix.client.response.RequirementResponse
import com.altatix.client.response.RuntimeResponse
import com.altatix.client.response.VariantResponse
import com.altatix.compiler.CompilerException
import com.altatix.compiler.folderFile
import com.altatix.compiler.runLines
import com.altatix.compiler.structure.projects
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.core.type.TypeReference

/**
 * The runtime each project of a folder needs (a JDK, Node, Go, Rust or Python), the ones this
 * machine has, and the one chosen for it. Choices are kept under the data folder, one file per
 * folder; a chosen runtime is what the project's builds and runs get on their PATH.
 */
class ProjectEnvironments(
    data: Path,
    private val refresh: suspend (Path, EnvironmentProjectRequest) -> Unit,
    private val variant: suspend (Path, EnvironmentProjectRequest) -> VariantResponse,
) {
    private val store = JsonFiles(data.resolve("environments"))
    // Finding runtimes starts processes, so it is done once per language until asked again.
    private val found = HashMap<String, List<RuntimeResponse>>()

    suspend fun environment(root: Path, files: List<String>, project: EnvironmentProjectRequest, again: Boolean = false): EnvironmentResponse {
        val language = LANGUAGES[project.kind] ?: throw CompilerException(422, "There is no runtime to choose for a ${project.kind.ifBlank { "project of unknown" }} build.")
        val dir = root.resolve(project.dir).normalize()
        val candidates = withContext(Dispatchers.IO) { synchronized(found) { if (again) found.remove(language) }; runtimes(language) }
        val required = withContext(Dispatchers.IO) { requirement(root, files, project, language) }
        val kept = choices(root)[project.id]
        val picked = candidates.firstOrNull { it.kind == kept }
        val runtime = picked ?: candidates.firstOrNull { required == null || meets(it.version, required) } ?: candidates.firstOrNull()
        val choice = runtime?.let { ChoiceResponse(it.kind, it.version, it.home, picked != null, withContext(Dispatchers.IO) { pin(root, dir, language, it.version) }) }
        val problems = buildList {
            if (candidates.isEmpty()) add("No $language runtime was found on this machine.")
            if (runtime != null && required != null && !meets(runtime.version, required)) {
                add("${required.source} asks for $language ${required.version}; ${runtime.kind} is ${runtime.version}.")
            }
        }
        return EnvironmentResponse(project, language, required, candidates, choice, problems, variant(root, project))
    }

    suspend fun choose(root: Path, files: List<String>, request: EnvironmentChoiceRequest): EnvironmentResponse {
        val view = environment(root, files, request.project)
        if (view.candidates.none { it.kind == request.kind }) throw CompilerException(404, "There is no runtime ${request.kind} here.")
        return chosen(root, files, request.project, request.kind)
    }

    /** Chooses the newest runtime that meets what the project asks for. */
    suspend fun fix(root: Path, files: List<String>, request: EnvironmentFixRequest): EnvironmentResponse {
        val view = environment(root, files, request.project, again = true)
        val best = view.candidates.filter { r -> view.required == null || meets(r.version, view.required) }.maxWithOrNull { a, b -> compare(numbers(a.version), numbers(b.version)) }
            ?: throw CompilerException(422, "No runtime on this machine meets ${view.required?.version}; install one first.")
        return chosen(root, files, request.project, best.kind)
    }

    /** Runs a shell command in the project's folder with its runtime first on the PATH. */
    suspend fun run(root: Path, files: List<String>, request: EnvironmentRunRequest): EnvironmentRunResponse {
        if (request.command.isBlank()) throw CompilerException(400, "Say which command to run.")
        val view = environment(root, files, request.project)
        val output = StringBuilder()
        val exit = withTimeout(TimeUnit.MINUTES.toMillis(2)) {
            runLines(listOf("sh", "-c", request.command), root.resolve(request.project.dir).normalize(), env(view.choice?.home)) {
                if (output.length < MAX_OUTPUT) output.appendLine(it)
            }
        }
        return EnvironmentRunResponse(request.command, exit, output.toString())
    }

    /** The environment a unit builds with: its chosen runtime, if one was chosen. */
    suspend fun toolchains(root: Path, unit: String): Map<String, String> {
        val kind = choices(root)[unit] ?: return emptyMap()
        val all = withContext(Dispatchers.IO) { LANGUAGES.values.toSet().flatMap { runtimes(it) } }
        return env(all.firstOrNull { it.kind == kind }?.home ?: return emptyMap())
    }

    private suspend fun chosen(root: Path, files: List<String>, project: EnvironmentProjectRequest, kind: String): EnvironmentResponse {
        withContext(Dispatchers.IO) { store.write(folderFile(root), choices(root) + (project.id to kind)) }
        // The project's language server starts again with the runtime just chosen.
        runCatching { refresh(root, project) }
        return environment(root, files, project)
    }

    private fun choices(root: Path): Map<String, String> = store.read(folderFile(root), CHOICES) { emptyMap() }

    private fun env(home: String?): Map<String, String> = if (home == null) emptyMap() else buildMap {
        put("PATH", "$home/bin${File.pathSeparator}${System.getenv("PATH").orEmpty()}")
        if (Files.isRegularFile(Path.of(home, "release"))) put("JAVA_HOME", home)
    }

    private fun runtimes(language: String): List<RuntimeResponse> = synchronized(found) {
        found.getOrPut(language) {
            if (language == "java") jdks() else listOfNotNull(onPath(language))
        }
    }

    /** The JDKs under /usr/lib/jvm and JAVA_HOME, read off their `release` files. */
    private fun jdks(): List<RuntimeResponse> {
        val jvm = Path.of("/usr/lib/jvm")
        val homes = (if (Files.isDirectory(jvm)) Files.list(jvm).use { it.toList() } else emptyList()) +
            listOfNotNull(System.getenv("JAVA_HOME")?.let { Path.of(it) })
        return homes.filter { !Files.isSymbolicLink(it) && Files.isRegularFile(it.resolve("release")) }.map { it.toRealPath() }.distinct().mapNotNull { home ->
            val version = Regex("JAVA_VERSION=\"([^\"]+)\"").find(Files.readString(home.resolve("release")))?.groupValues?.get(1) ?: return@mapNotNull null
            RuntimeResponse(home.fileName.toString(), "java", version, home.toString())
        }.sortedByDescending { numbers(it.version).firstOrNull() ?: 0 }
    }

    /** The language's command on the PATH and the version it prints. */
    private fun onPath(language: String): RuntimeResponse? {
        val (command, flag) = COMMANDS.getValue(language)
        val file = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, command) }.firstOrNull { Files.isExecutable(it) } ?: return null
        val process = runCatching { ProcessBuilder(file.toString(), flag).redirectErrorStream(true).start() }.getOrNull() ?: return null
        val printed = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
        val version = Regex("(\\d+\\.\\d+(?:\\.\\d+)?)").find(printed)?.groupValues?.get(1) ?: return null
        val home = file.toRealPath().parent.parent
        return RuntimeResponse("$command-$version", language, version, home.toString())
    }

    private fun requirement(root: Path, files: List<String>, project: EnvironmentProjectRequest, language: String): RequirementResponse? {
        val dir = root.resolve(project.dir).normalize()
        val prefix = if (project.dir.isBlank() || project.dir == ".") "" else "${project.dir.trimEnd('/')}/"
        PINS[language]?.let { name -> read(dir.resolve(name))?.let { return RequirementResponse(it, prefix + name, true) } }
        val declared = projects(root, files).firstOrNull { it.id == project.id }?.runtime ?: return null
        return RequirementResponse(declared, project.manifest.ifBlank { project.id }, false)
    }

    /** The pin file offer for [version], or null when the file says it already. */
    private fun pin(root: Path, dir: Path, language: String, version: String): PinResponse? {
        val name = PINS[language] ?: return null
        val proposed = if (language == "java") numbers(version).first().toString() else version
        val current = read(dir.resolve(name))
        if (current == proposed) return null
        return PinResponse(root.relativize(dir.resolve(name)).toString(), current, proposed)
    }

    private fun read(file: Path): String? = if (Files.isRegularFile(file)) Files.readString(file).trim().ifEmpty { null } else null

    companion object {
        private val CHOICES = object : TypeReference<Map<String, String>>() {}
        private const val MAX_OUTPUT = 200_000
        private val LANGUAGES = mapOf("maven" to "java", "npm" to "node", "go" to "go", "cargo" to "rust", "python" to "python")
        private val COMMANDS = mapOf("node" to ("node" to "--version"), "go" to ("go" to "version"), "rust" to ("rustc" to "--version"), "python" to ("python3" to "--version"))
        private val PINS = mapOf("java" to ".java-version", "node" to ".nvmrc", "rust" to "rust-toolchain", "python" to ".python-version")

        /** The numbers of a version; Java's old "1.8" is 8. */
        fun numbers(version: String): List<Int> =
            Regex("\\d+").findAll(version).map { it.value.toInt() }.toList().let { if (it.size > 1 && it[0] == 1 && it[1] >= 5) it.drop(1) else it }

        private fun compare(a: List<Int>, b: List<Int>): Int =
            a.zip(b).firstOrNull { it.first != it.second }?.let { it.first.compareTo(it.second) } ?: 0

        /** Whether [version] meets [required]: the same numbers as far as a pin gives them, else at least as new. */
        fun meets(version: String, required: RequirementResponse): Boolean {
            val have = numbers(version)
            val want = numbers(required.version)
            if (want.isEmpty()) return true
            return if (required.exact) have.take(want.size) == want else compare(have, want) >= 0
        }
    }
}
