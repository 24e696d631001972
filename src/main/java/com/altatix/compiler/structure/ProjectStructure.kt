/*
 * Answers what the build files of an open folder declare: its projects, each one's folder tree,
 * its dependency graphs, and whether each project's language server is present and synced. Every
 * public method first gets the project list from projects for the folder's file list, then shapes
 * a response, with blocking file work moved onto the IO dispatcher through io. The last sync of
 * each project is kept per folder in the JSON store under data/structure. sync and install run
 * outside commands, emit on changed when they finish, and end by returning serverSyncs so the
 * caller gets the fresh state in the same reply.
 */
package com.altatix.compiler.structure

import com.altatix.assistant.JsonFiles
import com.altatix.client.response.DependenciesResponse
import com.altatix.client.response.DependencyResponse
import com.altatix.client.response.ProjectTreeResponse
import com.altatix.client.response.ServerSyncResponse
import com.altatix.client.response.StructureNodeResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.client.response.StructureResponse
import com.altatix.compiler.CompilerException
import com.altatix.compiler.folderFile
import com.altatix.compiler.runLines
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * The projects of a folder as their build files declare them: the list, each one's folder tree
 * and dependency graphs, and whether its language server has what it needs (a sync resolves the
 * project's dependencies with its own tool; an install puts an npm-shipped server under the data folder).
 */
class ProjectStructure(data: Path) {
    /**
     * Holds, per folder file, a map from project id to its last Synced entry; it is always read
     * and rewritten whole.
     */
    private val store = JsonFiles(data.resolve("structure"))
    /**
     * npm installs land here, and found looks in its node_modules/.bin as well as on PATH.
     */
    private val servers = data.resolve("servers")
    /**
     * tryEmit never suspends; while a slow collector still holds one buffered tick, further ticks
     * are dropped, so a tick means only that something changed.
     */
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Ticks when a sync or an install changed what the structure shows. */
    fun changes(): Flow<Unit> = changed.asSharedFlow()

    suspend fun list(root: Path, files: List<String>): StructureResponse = io {
        // Graph names are deduplicated, while the count is of every declared dependency across all
        // graphs.
        StructureResponse(projects(root, files, nested = true).map { p ->
            StructureProjectResponse(p.id, p.name, p.kind, p.dir, p.manifest, p.dependencies.map { it.graph }.distinct(), p.dependencies.size)
        })
    }

    /** The folders of [project]; a folder that holds another project is shown as a module and not opened. */
    suspend fun tree(root: Path, files: List<String>, project: String): ProjectTreeResponse = io {
        val all = projects(root, files, nested = true)
        val p = find(all, project)
        // The root project "." gets an empty prefix so every path is its own; others get "dir/" so
        // that "lib" does not match "library/x".
        val prefix = if (p.dir == ".") "" else "${p.dir}/"
        // Other projects living under this one become modules; with the empty root prefix, every
        // project except "." itself qualifies, so viewing "." with projects "." and "lib" gives
        // ["lib"].
        val modules = all.filter { it.dir != p.dir && it.dir.startsWith(prefix) && (prefix.isNotEmpty() || it.dir != ".") }.map { it.dir }
        val own = files.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
        // The tree starts at depth 0 and is named after the project.
        ProjectTreeResponse(p.id, node(p.name, p.dir, "module", own, prefix, modules, 0))
    }

    suspend fun dependencies(root: Path, files: List<String>, project: String, graph: String): DependenciesResponse = io {
        val all = projects(root, files, nested = true)
        val p = find(all, project)
        val declared = p.dependencies.filter { it.graph == graph }
        // A graph the project never declares and a declared graph with no entries are both
        // answered 404.
        if (declared.isEmpty()) {
            throw CompilerException(404, "$project has no dependency graph $graph.")
        }
        // A dependency whose name equals a project's coordinate links to that project's id,
        // otherwise null; if two projects share a coordinate, associateBy keeps the last one.
        val byCoordinate = all.associateBy { it.coordinate }
        DependenciesResponse(p.id, graph, declared.map { DependencyResponse(it.name, it.version, byCoordinate[it.name]?.id) })
    }

    /** For each project, its language's server, whether this machine has it, and its last sync. */
    suspend fun serverSyncs(root: Path, files: List<String>): List<ServerSyncResponse> = io {
        // A folder with no stored syncs reads as an empty map, so every project shows "never".
        val synced = store.read(folderFile(root), SYNCS) { emptyMap() }
        projects(root, files).map { p ->
            val language = language(p, files)
            // Languages missing from SERVERS get a null server and are reported as not installed.
            val server = SERVERS[language]?.first
            val kept = synced[p.id]
            ServerSyncResponse(p.id, language, server, server != null && found(server), kept?.at, kept?.state ?: "never", kept?.output)
        }
    }

    /** Resolves [id]'s dependencies with its build tool, so that its server sees them. */
    suspend fun sync(root: Path, files: List<String>, id: String): List<ServerSyncResponse> {
        // An unknown id fails with 404 before any command runs.
        val p = find(projects(root, files), id)
        val output = ArrayDeque<String>()
        val exit = runCatching {
            runLines(SYNC.getValue(p.kind), root.resolve(p.dir)) { output += it; if (output.size > TAIL) output.removeFirst() }
        }.getOrElse { output += "${SYNC.getValue(p.kind).first()} could not run: ${it.message}"; -1 }
        io {
            // The stored map is read again here, right before the write, and only exit 0 counts as
            // "synced".
            val synced = store.read(folderFile(root), SYNCS) { emptyMap() }
            store.write(folderFile(root), synced + (id to Synced(System.currentTimeMillis(), if (exit == 0) "synced" else "failed", output.joinToString("\n"))))
        }
        // The tick comes after the store is written, so listeners that re-read see the new entry.
        changed.tryEmit(Unit)
        return serverSyncs(root, files)
    }

    /** Installs the npm package of [language]'s server under the data folder. */
    suspend fun install(root: Path, files: List<String>, language: String, project: String?): List<ServerSyncResponse> {
        val (server, packages) = SERVERS[language] ?: throw CompilerException(404, "No language server is known for $language.")
        // An empty package list marks a server that npm does not ship, answered 422.
        if (packages.isEmpty()) throw CompilerException(422, "$server comes with the system's packages; install it there.")
        // The folder must exist first, since npm also runs with it as its working folder.
        io { Files.createDirectories(servers) }
        val output = StringBuilder()
        // --prefix puts node_modules under servers, which is where found looks for the binary.
        val exit = runLines(listOf("npm", "install", "--prefix", servers.toString()) + packages, servers) { output.appendLine(it) }
        // The last 2000 characters of npm's output go into the error; no tick is sent on failure.
        if (exit != 0) throw CompilerException(502, "npm could not install $server: ${output.takeLast(2000)}")
        changed.tryEmit(Unit)
        return serverSyncs(root, files)
    }

    /**
     * Builds one level of the tree from paths relative to this folder and recurses into each
     * subfolder.
     */
    private fun node(name: String, path: String, kind: String, files: List<String>, prefix: String, modules: List<String>, depth: Int): StructureNodeResponse {
        // Files with no slash sit directly here and only add to the count: ["src/a.js",
        // "src/b/c.js", "x.json"] gives src with [a.js, b/c.js] and a count of 3.
        val folders = files.filter { '/' in it }.groupBy { it.substringBefore('/') }
        // Children are sorted by name; at MAX_DEPTH (6) a node keeps its file count but lists no
        // children.
        val children = if (depth >= MAX_DEPTH) emptyList() else folders.toSortedMap().map { (folder, inside) ->
            val full = prefix + folder
            // A folder that is another project is a leaf holding only its file count.
            if (full in modules) StructureNodeResponse(folder, full, "module", inside.size, emptyList())
            else node(folder, full, kindOf(full), inside.map { it.substringAfter('/') }, "$full/", modules, depth + 1)
        }
        return StructureNodeResponse(name, path, kind, files.size, children)
    }

    private fun find(all: List<Project>, id: String): Project =
        all.firstOrNull { it.id == id } ?: throw CompilerException(404, "There is no project $id here.")

    /**
     * Looks for an executable of that name in each PATH entry, then in the npm bin folder under
     * servers.
     */
    private fun found(command: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { Files.isExecutable(Path.of(it, command)) } ||
            Files.isExecutable(servers.resolve("node_modules/.bin/$command"))

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Every field has a default, so a no-argument constructor exists for reading stored entries.
     */
    data class Synced(val at: Long = 0, val state: String = "", val output: String = "")

    private companion object {
        const val MAX_DEPTH = 6
        const val TAIL = 40
        /**
         * The anonymous subclass keeps the generic map type for the store to read with.
         */
        val SYNCS = object : TypeReference<Map<String, Synced>>() {}
        // Each language's server command and, for the ones npm ships, its packages.
        val SERVERS = mapOf(
            "java" to ("jdtls" to emptyList()),
            "kotlin" to ("kotlin-language-server" to emptyList()),
            "typescript" to ("typescript-language-server" to listOf("typescript-language-server", "typescript")),
            "javascript" to ("typescript-language-server" to listOf("typescript-language-server", "typescript")),
            "python" to ("pyright-langserver" to listOf("pyright")),
            "go" to ("gopls" to emptyList()),
            "rust" to ("rust-analyzer" to emptyList()),
        )
        /**
         * Project kinds missing from this map have no sync command.
         */
        val SYNC = mapOf(
            "maven" to listOf("mvn", "-B", "-q", "compile", "dependency:resolve"),
            "npm" to listOf("npm", "install", "--ignore-scripts"),
            "go" to listOf("go", "mod", "download"),
            "cargo" to listOf("cargo", "fetch"),
        )

        /**
         * Order matters: "src/test/resources" is "tests" because the test check runs first,
         * "src/main/resources" is "resources", and "src/main" is "sources".
         */
        fun kindOf(path: String): String {
            val parts = path.split('/')
            return when {
                parts.any { it in setOf("test", "tests", "__tests__", "androidTest") } -> "tests"
                parts.last() == "resources" -> "resources"
                parts.any { it in setOf("src", "lib", "app", "cmd", "pkg", "internal") } -> "sources"
                else -> "folder"
            }
        }

        /**
         * A maven project with any .kt file under its folder is kotlin and an npm project with any
         * .ts file is typescript; .tsx does not end in .ts. For ".", files of nested projects
         * count too. Other kinds are used as the language as they stand.
         */
        fun language(p: Project, files: List<String>): String = when (p.kind) {
            "maven" -> if (files.any { it.startsWith(if (p.dir == ".") "" else "${p.dir}/") && it.endsWith(".kt") }) "kotlin" else "java"
            "npm" -> if (files.any { it.startsWith(if (p.dir == ".") "" else "${p.dir}/") && it.endsWith(".ts") }) "typescript" else "javascript"
            "cargo" -> "rust"
            else -> p.kind
        }
    }
}
