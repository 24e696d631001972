/*
 * Reports each language tool's command, path, version and update state, and installs or updates
 * tools from a remote catalogue whose address comes from preferences.json. Every public call ends
 * in languages(), which merges three sources: the fixed KNOWN list, the catalogue last saved in
 * catalogue.json, and the install records in installed.json. checkUpdates, install and update
 * first call fetchCatalogue, which downloads the catalogue and saves it, so languages() then shows
 * the new offers. install downloads an archive, unpacks it, checks that its command runs, and only
 * then records the tool as installed.
 */
package com.altatix.toolchain

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.response.LanguageResponse
import com.altatix.client.response.LanguagesResponse
import com.altatix.client.response.ToolResponse
import com.altatix.compiler.environment.ProjectEnvironments
import com.altatix.compiler.runLines
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/** A tool the catalogue offers; [archive] is relative to the catalogue's address. */
data class CatalogueTool(val id: String = "", val language: String = "", val command: String = "", val version: String = "", val archive: String = "")

/**
 * A checkedAt of 0 means the catalogue was never fetched, and languages() then reports no check
 * time.
 */
data class Catalogue(val checkedAt: Long = 0, val tools: List<CatalogueTool> = emptyList())

/**
 * home is the unpacked folder, and the tool's command is looked for in its bin folder.
 */
data class InstalledTool(val version: String = "", val home: String = "")

/**
 * The language tools of this machine (found on the PATH, or installed here under the data folder)
 * and the versions the toolchain catalogue offers. The catalogue's address is the
 * `toolchainCatalogue` preference; installs unpack its archives under data/toolchains.
 */
class ToolchainManager(private val data: Path) {
    /**
     * This holds catalogue.json and installed.json, in the same folder where installs are
     * unpacked.
     */
    private val store = JsonFiles(data.resolve("toolchains"))
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()

    /**
     * This runs on the IO dispatcher because it reads files and, for tools found only on the PATH,
     * starts each one to ask its version.
     */
    suspend fun languages(): LanguagesResponse = withContext(Dispatchers.IO) {
        val catalogue = store.read(CATALOGUE, object : TypeReference<Catalogue>() {}) { Catalogue() }
        val installed = installed()
        // KNOWN ids come first, so their order leads the output, followed by ids the catalogue or
        // install records add; distinct() drops repeats.
        val ids = (KNOWN.keys + catalogue.tools.map { it.id } + installed.keys).distinct()
        val tools = ids.map { id ->
            val offered = catalogue.tools.firstOrNull { it.id == id }
            // Known ids keep their fixed language and command. Other ids take them from the
            // catalogue, or fall back to "other" and the id itself.
            val (language, command) = KNOWN[id] ?: ((offered?.language ?: "other") to (offered?.command ?: id))
            val own = installed[id]
            // An own install wins over the PATH, and its recorded version is used without running
            // the command.
            val path = own?.let { "${it.home}/bin/$command" } ?: onPath(command)
            val version = own?.version ?: path?.let { version(it) }
            language to ToolResponse(id, command, version, path, own != null, offered?.version, newer(offered?.version, version))
        }
        // Tools are grouped by language in their first-seen order.
        LanguagesResponse(tools.groupBy({ it.first }, { it.second }).map { (l, t) -> LanguageResponse(l, t) }, catalogue.checkedAt.takeIf { it > 0 })
    }

    /** Reads the catalogue again and keeps it. */
    suspend fun checkUpdates(): LanguagesResponse {
        fetchCatalogue()
        return languages()
    }

    /**
     * The steps run in order: look up the tool in a freshly fetched catalogue, download, unpack,
     * check that the command runs, record it, and return the new listing. Each stage reports
     * progress through emit.
     */
    suspend fun install(id: String, emit: suspend (String) -> Unit): LanguagesResponse {
        val tool = fetchCatalogue().tools.firstOrNull { it.id == id } ?: throw ToolchainException(404, "The catalogue has no tool $id.")
        // Each version gets its own folder, toolchains/<id>/<version>, so an older install's files
        // are left where they are.
        val home = data.resolve("toolchains").resolve(id).resolve(tool.version)
        val url = endpoint().trimEnd('/') + "/" + tool.archive
        emit("Downloading $url")
        // The temporary archive is created beside the installs, so it lands in the same data
        // folder as them.
        val archive = withContext(Dispatchers.IO) { Files.createDirectories(home); Files.createTempFile(data.resolve("toolchains"), id, ".tar.gz") }
        try {
            // The body streams straight into the temporary file rather than into memory.
            val response = http.sendAsync(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofFile(archive)).await()
            if (response.statusCode() != 200) throw ToolchainException(502, "The catalogue answered ${response.statusCode()} for ${tool.archive}.")
            emit("Downloaded ${withContext(Dispatchers.IO) { Files.size(archive) }} bytes")
            // A nonzero result from runLines means tar failed. Its verbose output is passed line
            // by line to emit.
            if (runLines(listOf("tar", "-xzvf", archive.toString(), "-C", home.toString()), home) { emit(it) } != 0) {
                throw ToolchainException(422, "The archive of $id could not be unpacked.")
            }
        } finally {
            // The archive is deleted whether the install succeeded or threw; a partly unpacked
            // home folder is left behind.
            withContext(Dispatchers.IO) { Files.deleteIfExists(archive) }
        }
        // The installed command must run and say its version before the install counts.
        val command = "$home/bin/${tool.command}"
        // The flag comes from the command of a KNOWN id, for example jdk gives java and then
        // -version. Catalogue-only ids use --version.
        if (runLines(listOf(command, KNOWN[id]?.let { FLAGS[it.second] } ?: "--version"), home) { emit(it) } != 0) {
            throw ToolchainException(422, "$command did not run.")
        }
        // Adding the pair to the map replaces any earlier record for the same id, so the newest
        // install is the one reported.
        withContext(Dispatchers.IO) { store.write(INSTALLED, installed() + (id to InstalledTool(tool.version, home.toString()))) }
        emit("Installed $id ${tool.version}")
        return languages()
    }

    /** Installs the catalogue's version of [id] when it is newer than the one there is. */
    suspend fun update(id: String, emit: suspend (String) -> Unit): LanguagesResponse {
        val latest = fetchCatalogue().tools.firstOrNull { it.id == id } ?: throw ToolchainException(404, "The catalogue has no tool $id.")
        // This looks at the merged listing, so a copy found on the PATH also counts as installed
        // here.
        val current = languages().languages.flatMap { it.tools }.firstOrNull { it.id == id }
        if (current?.version == null) throw ToolchainException(409, "$id is not installed; install it first.")
        // When the versions are equal or the catalogue's is older, nothing is downloaded.
        if (!newer(latest.version, current.version)) {
            emit("$id ${current.version} is up to date.")
            return languages()
        }
        return install(id, emit)
    }

    private suspend fun fetchCatalogue(): Catalogue {
        val url = endpoint().trimEnd('/') + "/catalogue"
        // Any failure to send or receive, including the 30-second timeout, becomes a 502 with the
        // address in its message.
        val response = runCatching { http.sendAsync(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString()).await() }
            .getOrElse { throw ToolchainException(502, "The toolchain catalogue at $url cannot be reached.") }
        if (response.statusCode() != 200) throw ToolchainException(502, "The toolchain catalogue answered ${response.statusCode()}.")
        // The fetch time is stamped here, not taken from the catalogue's own JSON.
        val catalogue = Json.mapper.readValue(response.body(), Catalogue::class.java).copy(checkedAt = System.currentTimeMillis())
        withContext(Dispatchers.IO) { store.write(CATALOGUE, catalogue) }
        return catalogue
    }

    private fun endpoint(): String {
        val preferences = data.resolve("preferences.json")
        // A missing or unreadable preferences file, or a missing key, gives "", and that leads to
        // the 409 below.
        val set = runCatching { Json.mapper.readTree(preferences.toFile()).path(SETTING).asString("") }.getOrDefault("")
        return set.ifBlank { throw ToolchainException(409, "Set the toolchain catalogue's address ($SETTING in the preferences) first.") }
    }

    private fun installed(): Map<String, InstalledTool> = store.read(INSTALLED, object : TypeReference<Map<String, InstalledTool>>() {}) { emptyMap() }

    /**
     * The PATH entries are tried in order and the first executable match is used, as a shell would
     * pick it.
     */
    private fun onPath(command: String): String? =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, command) }.firstOrNull { Files.isExecutable(it) }?.toString()

    /** The version [path] prints, by the flag its command takes. */
    private fun version(path: String): String? = runCatching {
        // The flag is chosen by the command's file name, so /usr/bin/go is asked with "version".
        val process = ProcessBuilder(path, FLAGS[path.substringAfterLast('/')] ?: "--version").redirectErrorStream(true).start()
        val printed = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroy()
        // The output is merged with stderr, and its first dotted number is taken: "tool 3.4.5
        // (build 7)" gives 3.4.5. Any failure gives null.
        Regex("(\\d+\\.\\d+(?:\\.\\d+)?)").find(printed)?.groupValues?.get(1)
    }.getOrNull()

    /**
     * The numbers from ProjectEnvironments.numbers are compared pairwise and the first pair that
     * differs decides, so 3.10 against 3.9 gives 10 > 9, true. Equal pairs, or a null on either
     * side, give false.
     */
    private fun newer(latest: String?, current: String?): Boolean =
        latest != null && current != null && ProjectEnvironments.numbers(latest).zip(ProjectEnvironments.numbers(current)).firstOrNull { it.first != it.second }?.let { it.first > it.second } == true

    private companion object {
        const val SETTING = "toolchainCatalogue"
        const val CATALOGUE = "catalogue.json"
        const val INSTALLED = "installed.json"
        // The tools looked for on the machine: id to (language, command).
        val KNOWN = linkedMapOf(
            "jdk" to ("java" to "java"), "maven" to ("java" to "mvn"), "node" to ("javascript" to "node"), "npm" to ("javascript" to "npm"),
            "go" to ("go" to "go"), "rust" to ("rust" to "rustc"), "cargo" to ("rust" to "cargo"), "python" to ("python" to "python3"),
        )
        /**
         * These flags are keyed by command name, not by tool id.
         */
        val FLAGS = mapOf("java" to "-version", "mvn" to "-v", "go" to "version")
    }
}
