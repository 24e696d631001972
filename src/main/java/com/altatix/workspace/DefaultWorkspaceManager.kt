/*
 * Manages the one open folder of this window. open claims the folder through an owner file holding
 * this process id and a random token, loads the saved index if it was made for the same folder,
 * and then reindexes. Every change to the index takes the mutex, runs blocking disk work on the IO
 * dispatcher, and ends in publish, which swaps the in-memory snapshot, writes it to disk and
 * pushes a new status. Queries read whatever snapshot index holds at that moment, copying it to a
 * local where they read it more than once. Files that changed on disk reach the change feed either
 * from refresh or from a reindex that found differences.
 */
package com.altatix.workspace

import com.altatix.client.Json
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.OriginResponse
import com.altatix.client.response.ParseResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferenceResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SubgraphResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.SourceParser
import com.altatix.workspace.watch.ChangeFeed
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The workspace of this window: one folder at a time, its index kept in the file [indexFile] names. */
class DefaultWorkspaceManager(private val indexFile: (Path) -> Path) : WorkspaceManager {
    /**
     * Both fields are volatile so readers outside the lock see the latest folder and snapshot;
     * only this class assigns them.
     */
    @Volatile override var root: Path? = null
        private set
    @Volatile override var index: CodeIndex = CodeIndex(null, emptyMap())
        private set

    /** The files that change under the open folder, batch by batch. */
    val changes = ChangeFeed()

    /**
     * Starts idle with no folder; statuses() exposes this flow, so every assignment reaches
     * subscribers.
     */
    private val state = MutableStateFlow(IndexStatusResponse("", "idle", 0, 0, 0))
    private val lock = Mutex()
    /**
     * Written into the owner file next to the process id; release clears the folder only when
     * given this same token.
     */
    private val token = UUID.randomUUID().toString()

    override fun status() = state.value
    override fun statuses(): Flow<IndexStatusResponse> = state
    /**
     * True when an index file exists for the normalized folder, whether or not that folder is
     * open.
     */
    override fun isIndexed(root: String) = Files.isRegularFile(indexFile(Path.of(root).toAbsolutePath().normalize()))

    override suspend fun open(root: Path, remember: Boolean) = open(root, remember, force = false)
    override suspend fun takeOver(root: Path, remember: Boolean) = open(root, remember, force = true)

    /**
     * The lock is held for the whole open, so a rescan or refresh cannot run against a
     * half-switched folder.
     */
    private suspend fun open(folder: Path, remember: Boolean, force: Boolean): GraphResponse = lock.withLock {
        val root = folder.toAbsolutePath().normalize()
        if (!Files.isDirectory(root)) throw WorkspaceException(404, "$root is not a folder")
        val owner = owner(root)
        // The owner file holds "pid token"; a missing or unreadable file gives no holder.
        val holder = runCatching { Files.readString(owner).trim().split(' ') }.getOrNull()
        // This process's own pid is ignored, so reopening a folder in the same process never
        // conflicts with itself.
        val held = holder?.getOrNull(0)?.toLongOrNull()?.takeIf { it != ProcessHandle.current().pid() }
        // Only a live other process blocks the open, so an owner file left by an exited process is
        // taken over; force skips the check entirely.
        if (!force && held != null && ProcessHandle.of(held).map { it.isAlive }.orElse(false)) {
            throw WorkspaceException(409, "This folder is open in another wtfcode window.", "WORKSPACE_IN_USE")
        }
        // A saved index is reused only when it was written for this exact folder; any read or
        // parse failure starts from nothing.
        val kept = runCatching { Json.mapper.readValue(indexFile(root).toFile(), IndexData::class.java) }.getOrNull()
            ?.takeIf { it.root == root.toString() }?.files.orEmpty().associateBy { it.path }
        this.root = root
        // The kept files become the current index at once, so queries answer from the saved data
        // while reindex checks the disk.
        index = CodeIndex(root, kept)
        io {
            Files.createDirectories(owner.parent)
            Files.writeString(owner, "${ProcessHandle.current().pid()} $token")
            // The project file records the folder for projects(), which uses the file's
            // modification time as the opened-at time.
            if (remember) Files.writeString(owner.resolveSibling(PROJECT), root.toString())
        }
        // With reparse false, files whose size and modification time match the saved index are not
        // parsed again.
        reindex(root, reparse = false)
    }

    override suspend fun rescan(reparse: Boolean) = lock.withLock { reindex(opened(), reparse) }

    override suspend fun rebuild(full: Boolean) = lock.withLock {
        val root = opened()
        // A full rebuild drops the kept index first, so reindex has nothing to reuse and reads
        // every file.
        if (full) index = CodeIndex(root, emptyMap())
        reindex(root, reparse = full)
    }

    /** Reads [paths] again after they changed on disk, and tells the change feed. */
    suspend fun refresh(paths: Collection<String>) = lock.withLock {
        // With no folder open there is nothing to refresh, and the call returns quietly.
        val root = this.root ?: return@withLock
        // Paths may be absolute or relative; any that normalize outside the folder, or to the
        // folder itself, are dropped, and the rest become '/'-separated relative paths like the
        // index keys.
        val relative = paths.mapNotNull { path ->
            root.resolve(path).normalize().takeIf { it.startsWith(root) && it != root }?.let { root.relativize(it).toString().replace('\\', '/') }
        }
        // Only paths whose size or time differ, or that appeared or vanished, are read again.
        val changed = index.changed(relative)
        if (changed.isEmpty()) return@withLock
        // This is a copy because the current index's map must stay unchanged for readers still
        // using it.
        val files = HashMap(index.files)
        // read returns null for a file that is no longer there, which removes it from the new map.
        io { changed.forEach { path -> read(root, path)?.let { files[path] = it } ?: files.remove(path) } }
        publish(root, CodeIndex(root, files))
        // Listeners hear of the change only after the new index is published.
        changes.publish(changed.sorted().map { FileChangeResponse(it) })
    }

    /**
     * Runs without the lock; a wrong token or no open folder leaves everything as it is and
     * returns false.
     */
    override fun release(token: String): Boolean {
        val root = root ?: return false
        if (token != this.token) return false
        // Deleting the owner file lets another window open the folder; a failure to delete is
        // ignored.
        runCatching { Files.deleteIfExists(owner(root)) }
        this.root = null
        index = CodeIndex(null, emptyMap())
        state.value = IndexStatusResponse("", "idle", 0, 0, 0)
        return true
    }

    override fun forgetTree() {
        // The tree is read from the index, which every rescan makes anew.
    }

    override suspend fun tree(): TreeResponse = index.tree()

    override fun dirs(path: String?): DirsResponse {
        // With no path, the user's home folder is listed.
        val dir = Path.of(path ?: System.getProperty("user.home")).toAbsolutePath().normalize()
        if (!Files.isDirectory(dir)) throw WorkspaceException(404, "$dir is not a folder")
        // Lists only direct subfolders, leaves out hidden ones, and sorts them by name.
        val dirs = Files.list(dir).use { list ->
            list.filter { Files.isDirectory(it) && !it.fileName.toString().startsWith('.') }.map { it.fileName.toString() }.sorted().toList()
        }
        // parent is null at a file system root.
        return DirsResponse(dir.toString(), dir.parent?.toString(), dirs)
    }

    override suspend fun file(path: String, raw: Boolean): ByteArray {
        val root = root ?: throw WorkspaceException(409, "No folder is open")
        // A leading slash is dropped so the path resolves inside the folder; the normalized result
        // must still start with the folder, so paths that climb out with .. are refused.
        val file = root.resolve(path.trimStart('/')).normalize()
        if (!file.startsWith(root)) throw WorkspaceException(400, "$path is outside the open folder")
        if (!Files.isRegularFile(file)) throw WorkspaceException(404, "$path is not in the open folder")
        val bytes = io { Files.readAllBytes(file) }
        // Text views get text; pictures, videos and documents go through raw.
        if (!raw && bytes.take(8192).contains(0.toByte())) throw WorkspaceException(415, "$path is not a text file")
        return bytes
    }

    override suspend fun search(query: String, limit: Int): SearchResponse {
        // The query is lowercased and split on anything that is not a letter, digit or underscore,
        // so "loadUser()" gives the single word "loaduser".
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}_]+")).filter { it.isNotEmpty() }
        // A query of symbols alone has no words to find.
        if (words.isEmpty()) return SearchResponse(query, emptyList())
        // A single snapshot is used throughout, so a publish during the search cannot mix two
        // indexes.
        val index = index
        val root = index.root ?: return SearchResponse(query, emptyList())
        val hits = io {
            index.files.values.flatMap { file ->
                val lines = text(root, file.path)?.lines() ?: return@flatMap emptyList()
                fun hit(symbol: String?, start: Int, end: Int, name: String, kind: String? = null): SearchHit? {
                    // The span is the declaration's lines, clipped to the file's current length in
                    // case the file has shrunk since it was indexed.
                    val body = lines.subList(start - 1, end.coerceAtMost(lines.size)).joinToString("\n").lowercase()
                    // Every word must appear either in the span or in the name.
                    if (!words.all { it in body || it in name.lowercase() }) return null
                    // Each word scores 3 when it is the whole name and 2 when the name only
                    // contains it, ignoring case.
                    val named = words.sumOf { w -> if (name.equals(w, true)) 3.0 else if (name.contains(w, true)) 2.0 else 0.0 }
                    val first = (start..end).firstOrNull { n -> lines.getOrNull(n - 1)?.lowercase()?.contains(words.first()) == true } ?: start
                    // Name hits are shown from the declaration's start; text hits start two lines
                    // before the first line holding the first word, but never before the span.
                    val from = if (named > 0) start else (first - 2).coerceAtLeast(start)
                    // The excerpt is at most seven lines and ends no later than the span or the
                    // file.
                    val excerpt = lines.subList(from - 1, (from + 7).coerceAtMost(end).coerceAtMost(lines.size))
                    // The score is twice the name score plus the word count: "load user" against
                    // loadUser gives a name score of 4, so 4*2+2=10, while a text-only match
                    // scores 2.
                    return SearchHit(file.path, start, end, symbol, if (named > 0) "name" else "text", named * 2 + words.size, excerpt.joinToString("\n"), from, kind)
                }
                val inSymbols = file.declarations.mapNotNull { d -> hit(d.name, d.startLine, d.endLine, d.name, d.kind) }
                // A file whose declarations hold no match may still hold it, as text.
                inSymbols.ifEmpty { if (words.isEmpty() || lines.isEmpty()) emptyList() else listOfNotNull(hit(null, 1, lines.size, file.path)) }
            }
        }
        // Higher scores come first; among equal scores the shorter span wins, so an inner function
        // ranks above the file or class around it.
        return SearchResponse(query, hits.sortedWith(compareByDescending<SearchHit> { it.score }.thenBy { it.endLine - it.startLine }).take(limit))
    }

    override suspend fun code(id: String): CodeSpanResponse? = index.node(id)?.let { lines(it.file, it.startLine, it.endLine) }

    override suspend fun lines(file: String, start: Int, end: Int): CodeSpanResponse? {
        // With no folder open this throws 409; a missing, oversized or unreadable file gives null.
        val lines = text(opened(), file)?.lines() ?: return null
        // start must be a line of the file; end may run past the file and is clipped to it.
        if (start < 1 || start > lines.size || end < start) return null
        val last = end.coerceAtMost(lines.size)
        return CodeSpanResponse(file, start, last, SourceParser.languageOf(file).orEmpty(), lines.subList(start - 1, last).joinToString("\n"))
    }

    /**
     * kinds null means any kind. Exact names rank first, then prefixes, then substrings, and the
     * stable sort keeps file-and-line order within each rank.
     */
    override fun symbols(query: String, limit: Int, kinds: Set<String>?) = index.symbols.asSequence()
        .filter { (kinds == null || it.kind in kinds) && it.name.contains(query, ignoreCase = true) }
        .sortedBy { if (it.name.equals(query, true)) 0 else if (it.name.startsWith(query, true)) 1 else 2 }
        .take(limit).toList()

    /**
     * Each name maps to its best-ranked definition near the given file, or to null if it has none.
     */
    override fun resolveNames(names: List<String>, near: String?) = names.associateWith { definitions(it, near).firstOrNull() }

    /** The declarations of [name], those of [file] and its folder first. */
    override fun definitions(name: String, file: String?): List<SymbolResponse> {
        // A file at the folder's top level has an empty folder part, so it ranks alongside other
        // top-level files.
        val folder = file?.substringBeforeLast('/', "")
        return index.symbols.filter { it.name == name }
            .sortedBy { if (it.file == file) 0 else if (folder != null && it.file.substringBeforeLast('/', "") == folder) 1 else 2 }
    }

    override fun outline(file: String) = index.outline(file)

    override fun classInfo(id: String): ClassResponse? {
        val symbol = index.symbols.firstOrNull { it.id == id && it.kind == "class" } ?: return null
        // Members carry their owner's full prefix, so a class Inner inside Outer matches members
        // owned by "Outer.Inner".
        val owner = if (symbol.owner.isEmpty()) symbol.name else "${symbol.owner}.${symbol.name}"
        return ClassResponse(symbol, index.outline(symbol.file).filter { it.owner == owner })
    }

    override fun references(symbol: String): ReferencesResponse? {
        val node = index.node(symbol) ?: return null
        // Callers are the sources of incoming edges, giving one reference per call line.
        return ReferencesResponse(node, index.edges(symbol, false).mapNotNull { edge -> index.node(edge.from)?.let { ReferenceResponse(it, edge.line) } })
    }

    /**
     * Files with no known language are counted under "other".
     */
    override fun fileKinds(): Map<String, Int> = index.files.values.groupingBy { it.language ?: "other" }.eachCount()

    override fun fileUsages(path: String, folder: Boolean): FileUsagesResponse? {
        // Returns null while a reindex is running.
        if (state.value.state == "indexing") return null
        val index = index
        // In folder mode an empty path means the whole folder; otherwise a file is inside only
        // when it lies under path plus '/', so "src" does not take in "srcgen".
        fun inside(file: String) = if (folder) path.isEmpty() || file.startsWith(path.trimEnd('/') + "/") else file == path
        val usedBy = HashMap<String, Int>()
        val uses = HashMap<String, Int>()
        for (edge in index.graph.edges) {
            val from = index.node(edge.from)?.file ?: continue
            val to = index.node(edge.to)?.file ?: continue
            // Only edges that cross the boundary count: usedBy tallies outside files that call in,
            // and uses tallies outside files called from inside.
            if (inside(to) && !inside(from)) usedBy.merge(from, 1, Int::plus)
            if (inside(from) && !inside(to)) uses.merge(to, 1, Int::plus)
        }
        return FileUsagesResponse(path, usedBy, uses)
    }

    override fun callChain(id: String, depth: Int?, direction: String): SubgraphResponse {
        val index = index
        val focus = index.node(id) ?: throw WorkspaceException(404, "That function is not in the index")
        // "callers" or "in" follows incoming edges only, "callees" or "out" follows outgoing edges
        // only, and any other value follows both.
        val outgoing = direction != "callers" && direction != "in"
        val incoming = direction != "callees" && direction != "out"
        // No depth means unlimited steps, still capped at CHAIN_LIMIT functions.
        val ids = GraphQueries.reach(index, id, depth ?: Int.MAX_VALUE, outgoing, incoming, CHAIN_LIMIT)
        // Only edges with both ends in the chain are returned, each taken once from its source's
        // outgoing list.
        val edges = ids.flatMap { index.edges(it, true) }.filter { it.to in ids }
        return SubgraphResponse(focus, ids.mapNotNull(index::node), edges)
    }

    override fun callChainAt(file: String, line: Int, character: Int, declaration: Boolean, depth: Int?, direction: String): SubgraphResponse {
        val index = index
        // This picks the innermost function around the line, the same rule the index uses to
        // choose a call's caller.
        val around = index.graph.nodes.filter { it.file == file && line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
        // At a call, the chain starts at the function called; at a declaration, at the function itself.
        val called = if (declaration || around == null) null else index.edges(around.id, true)
            .filter { it.line == line }
            .minByOrNull { edge -> index.files[file]?.calls?.firstOrNull { it.line == line && it.name == edge.label }?.let { Math.abs(it.character - character) } ?: 0 }
        // When several calls share the line, the edge whose call column is nearest character wins,
        // and an edge with no matching call scores 0; with no call the chain starts at the
        // enclosing function, and with no function at all the result is 404.
        val id = called?.to ?: around?.id ?: throw WorkspaceException(404, "No function is at $file:$line")
        return callChain(id, depth, direction)
    }

    override suspend fun origins(query: OriginQuery): List<OriginResponse> {
        // With no folder open there are no origins.
        val root = index.root ?: return emptyList()
        // Only files in a known language are searched.
        val files = index.files.values.filter { it.language != null }
        return io {
            files.flatMap { file ->
                val lines = text(root, file.path)?.lines() ?: return@flatMap emptyList()
                lines.indices.mapNotNull { at ->
                    val score = literalScore(lines[at], query.line)
                    // Lines whose literals share no fixed text with the log line are skipped.
                    if (score <= 0.0) return@mapNotNull null
                    // Log lines printed just before and after often come from the code just before and after.
                    val nearby = (maxOf(0, at - 10)..minOf(lines.size - 1, at + 10)).filter { it != at }
                    // Each surrounding log line that is more than half matched by a literal within
                    // ten lines adds 0.25 to the score.
                    val context = (query.before + query.after).count { log -> nearby.any { literalScore(lines[it], log) > 0.5 } }
                    // Files the query hints at get one and a half times the score.
                    val hinted = if (file.path in query.hints.files) 1.5 else 1.0
                    val from = maxOf(0, at - 2)
                    // The excerpt runs from two lines before to two lines after; line numbers are
                    // 1-based.
                    OriginResponse(file.path, at + 1, (score + 0.25 * context) * hinted, lines.subList(from, minOf(lines.size, at + 3)).joinToString("\n"), from + 1)
                }
            }.sortedByDescending { it.score }.take(query.limit)
        }
    }

    override fun projects(): List<ProjectResponse> {
        // indexFile of any folder sits in a per-folder directory, and two levels up is the
        // directory that holds all of them, each with its own project file.
        val dir = indexFile(Path.of("/")).parent.parent
        if (!Files.isDirectory(dir)) return emptyList()
        // Results are newest first by when each project file was last written, which open does
        // whenever remember is set.
        return Files.list(dir).use { list ->
            list.map { it.resolve(PROJECT) }.filter { Files.isRegularFile(it) }.map { file ->
                val path = Files.readString(file).trim()
                // The name is the folder's last path segment, or the whole path at a root; the
                // last field is true when that project's directory also holds an index file of the
                // expected name.
                ProjectResponse(path, Path.of(path).fileName?.toString() ?: path, Files.getLastModifiedTime(file).toMillis(), Files.isRegularFile(file.resolveSibling(indexFile(Path.of(path)).fileName)))
            }.toList()
        }.sortedByDescending { it.openedAt }
    }

    override fun forgetProject(path: String, deleteIndex: Boolean) {
        val dir = indexFile(Path.of(path).toAbsolutePath().normalize()).parent
        // The index and owner file are kept unless deleteIndex is set.
        Files.deleteIfExists(dir.resolve(PROJECT))
        // Reverse path order deletes children before their directories, so each directory is empty
        // when it is removed.
        if (deleteIndex && Files.isDirectory(dir)) Files.walk(dir).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }

    override fun createProjectFolder(parent: Path, name: String): Path {
        val clean = name.trim()
        // The name must be a single path segment: blank, ".", "..", slashes, backslashes and NUL
        // are refused.
        if (clean.isEmpty() || clean == "." || clean == ".." || clean.any { it == '/' || it == '\\' || it == '\u0000' }) {
            throw WorkspaceException(400, "Choose a folder name without slashes")
        }
        val folder = parent.toAbsolutePath().normalize().resolve(clean)
        // An existing folder is refused rather than reused.
        if (Files.exists(folder)) throw WorkspaceException(409, "$folder already exists")
        return Files.createDirectories(folder)
    }

    override fun parseSnippet(language: String, source: String): ParseResponse {
        val parsed = try {
            SourceParser.parse(language, source)
        } catch (e: IllegalArgumentException) {
            // SourceParser's IllegalArgumentException becomes a 400 carrying its message.
            throw WorkspaceException(400, e.message ?: "No grammar for $language")
        }
        // Ids have an empty file part, e.g. ":3:main".
        val symbols = parsed.declarations.map { SymbolResponse(CodeIndex.idOf("", it), it.name, it.kind, it.owner, "", it.startLine, it.endLine, it.callable) }
        return ParseResponse(language, symbols, parsed.calls.map { it.name })
    }

    private fun opened(): Path = root ?: throw WorkspaceException(409, "No folder is open")

    /**
     * The owner file sits beside the index file.
     */
    private fun owner(root: Path) = indexFile(root).resolveSibling("owner")

    // Reads the folder again; files the same on disk as in the index are kept as they are unless [reparse].
    private suspend fun reindex(root: Path, reparse: Boolean): GraphResponse {
        val before = index
        // The status shows the previous counts while indexing runs.
        state.value = IndexStatusResponse(root.toString(), "indexing", before.files.size, before.graph.nodes.size, before.graph.edges.size)
        val files = try {
            io {
                // A file is reused only when not reparsing and its size and time still match;
                // otherwise it is read again, and any file read returns null for is dropped.
                walk(root).associateWith { path ->
                    before.files[path]?.takeIf { !reparse && path !in before.changed(listOf(path)) } ?: read(root, path)
                }.filterValues { it != null }.mapValues { it.value!! }
            }
        } catch (e: IOException) {
            // The failure is shown in the status before it is thrown, and the old index stays
            // current.
            state.value = IndexStatusResponse(root.toString(), "failed", 0, 0, 0, e.message.orEmpty())
            throw WorkspaceException(500, "Could not read $root: ${e.message}")
        }
        // Changed covers files that are new or differ under data class equality, which compares
        // declarations and calls too, plus files gone from disk.
        val changed = files.keys.filter { before.files[it] != files[it] } + before.files.keys.filter { it !in files }
        publish(root, CodeIndex(root, files))
        // Skipped when there was no previous index, so the first index of a folder does not report
        // every file as changed.
        if (before.files.isNotEmpty() && changed.isNotEmpty()) changes.publish(changed.sorted().map { FileChangeResponse(it) })
        // This is the index that publish just set.
        return index.graph
    }

    private suspend fun publish(root: Path, next: CodeIndex) {
        // The snapshot is swapped before writing, so queries see it even if the disk write fails.
        index = next
        io {
            val target = indexFile(root)
            Files.createDirectories(target.parent)
            // Writing to a temporary file in the same directory and moving it into place
            // atomically means the index file is never seen half-written.
            val temp = Files.createTempFile(target.parent, "index-", ".tmp")
            try {
                Json.mapper.writeValue(temp.toFile(), IndexData(root.toString(), next.files.values.sortedBy { it.path }))
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp file no longer exists, so this only cleans up
                // after a failed write or move.
                Files.deleteIfExists(temp)
            }
        }
        // A fresh snapshot id tells subscribers the data changed even when the counts did not.
        state.value = IndexStatusResponse(root.toString(), "ready", next.files.size, next.graph.nodes.size, next.graph.edges.size, snapshot = UUID.randomUUID().toString())
    }

    private fun read(root: Path, path: String): IndexedFile? {
        val file = root.resolve(path)
        if (!Files.isRegularFile(file)) return null
        val size = Files.size(file)
        val modified = Files.getLastModifiedTime(file).toMillis()
        val language = SourceParser.languageOf(path)
        // Files over MAX_PARSED, with no known language, or that fail to parse are kept with no
        // declarations or calls, so they still appear in the tree and in change checks.
        val parsed = if (language != null && size <= MAX_PARSED) runCatching { SourceParser.parse(language, Files.readString(file)) }.getOrNull() else null
        return IndexedFile(path, language, size, modified, parsed?.declarations.orEmpty(), parsed?.calls.orEmpty())
    }

    /**
     * Only regular files up to MAX_PARSED are read; anything else, or a read error, gives null.
     */
    private fun text(root: Path, path: String): String? =
        root.resolve(path).takeIf { Files.isRegularFile(it) && Files.size(it) <= MAX_PARSED }?.let { runCatching { Files.readString(it) }.getOrNull() }

    // Strings the log line holds verbatim: the fixed parts of each literal on a code line, as a share of the log line.
    private fun literalScore(code: String, log: String): Double {
        // A blank log line would make the share divide by zero, so it scores 0.
        if (log.isBlank()) return 0.0
        // Each quoted literal is split at format placeholders, and pieces of at least three
        // characters found in the log count: "Saved %d rows" gives Saved and rows, which against
        // "Saved 12 rows" cover 9 of 13 characters, about 0.69.
        val fixed = LITERAL.findAll(code).flatMap { it.groupValues[1].ifEmpty { it.groupValues[2] }.split(PLACEHOLDER) }.map { it.trim() }.filter { it.length >= 3 && it in log }
        return fixed.sumOf { it.length }.toDouble() / log.trim().length
    }

    /**
     * runInterruptible lets cancelling the coroutine interrupt the blocking file work.
     */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    companion object {
        private const val PROJECT = "project"
        // 2 shifted left by 20 is 2,097,152 bytes.
        private const val MAX_PARSED = 2L shl 20
        // Caps how many functions a call chain may gather.
        private const val CHAIN_LIMIT = 500
        // walk stops once this many files are listed.
        private const val MAX_FILES = 50_000
        private val SKIPPED = setOf("node_modules", "build", "target", "dist", "out", "venv", "__pycache__")
        // Matches double- or single-quoted literals with backslash escapes; group 1 or group 2
        // holds the content.
        private val LITERAL = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'")
        // Matches printf-style placeholders such as %5.2f, brace forms such as {} or {0}, ${expr},
        // and $name.
        private val PLACEHOLDER = Regex("%[-0-9.]*[a-zA-Z]|\\{[^}]*}|\\$\\{[^}]*}|\\$[A-Za-z_][A-Za-z0-9_]*")

        /** The files of [root], relative with '/', leaving out hidden folders and build output. */
        fun walk(root: Path): List<String> {
            val files = mutableListOf<String>()
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = dir.fileName?.toString().orEmpty()
                    // The root is always entered, even if its own name is hidden or listed as
                    // skipped.
                    return if (dir != root && (name.startsWith('.') || name in SKIPPED)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Only regular files are listed, with '/' separators on every platform.
                    if (attrs.isRegularFile) files += root.relativize(file).toString().replace('\\', '/')
                    return if (files.size >= MAX_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                }

                // Unreadable entries are skipped rather than ending the walk.
                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
            return files
        }
    }
}
