/*
 * Builds a map of the open workspace from its index, with files grouped into modules and call
 * counts between files, and answers questions on it: views, inspections, chains, tours, search,
 * impact and health findings. Every query starts from current(), which reads the index afresh and
 * caches line counts per file version; only map() may reuse the last map. Model-written texts run
 * as coroutines in a private scope and are stored through JsonFiles, each read-modify-write inside
 * synchronized(store) so concurrent writers do not drop each other's entries. Two state flows
 * carry a revision that rises whenever overview texts or health data change, so listeners know to
 * fetch again.
 */
package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.TourStop
import com.altatix.git.GitCommand
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/**
 * The map of the open folder, read off its index, and what the model writes about it: summaries,
 * module explanations, knowledge, overview parts, the health summary and business domains. What is
 * written is kept as JSON files under [dir].
 */
class CodeMapManager(dir: Path, private val workspace: WorkspaceManager, private val models: () -> AiModels) {
    private val store = JsonFiles(dir)
    /**
     * SupervisorJob lets one failing summary or module job end without cancelling the others; jobs
     * outlive the request that started them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val overviewRevision = MutableStateFlow(0L)
    private val healthRevision = MutableStateFlow(0L)
    val overviewChanges: Flow<Long> get() = overviewRevision
    val healthChanges: Flow<Long> get() = healthRevision
    /**
     * Running summary jobs by the folder:path key, so inspect can report one and stopSummarizing
     * can cancel it.
     */
    private val summarizing = ConcurrentHashMap<String, Job>()
    /**
     * At most one live job per output file name, explanations or knowledge.
     */
    private val moduleJobs = ConcurrentHashMap<String, Job>()
    /**
     * Path to its modified time and line count, so a file is only read again once its modified
     * time changes.
     */
    private val lineCounts = ConcurrentHashMap<String, Pair<Long, Int>>()
    /**
     * The last map current built; volatile so a stale request on another thread sees it.
     */
    @Volatile private var last: CodeMap? = null

    suspend fun current(): CodeMap = runInterruptible(Dispatchers.IO) {
        // No open folder is reported as a 404.
        val root = workspace.root ?: throw WorkspaceException(404, "Open a folder to map it.")
        val index = workspace.index
        // An unreadable file counts as zero lines, and that zero is cached too until the file
        // changes.
        val files = index.files.values.associate { f ->
            // Line counts are read once per version of a file.
            val lines = lineCounts[f.path]?.takeIf { it.first == f.modified }?.second
                ?: runCatching { Files.newBufferedReader(root.resolve(f.path)).use { it.lines().count().toInt() } }.getOrDefault(0)
                    .also { lineCounts[f.path] = f.modified to it }
            f.path to MapFile(f.path, moduleOf(f.path), categoryOf(f.path), lines, f.language)
        }
        // Graph edges join functions; each becomes a pair of files, edges with an unknown node are
        // skipped and calls inside one file dropped. Equal pairs are then counted, so three calls
        // from a.kt into b.kt give FileLink(a.kt, b.kt, 3).
        val links = index.graph.edges.mapNotNull { e ->
            val from = index.node(e.from)?.file ?: return@mapNotNull null
            val to = index.node(e.to)?.file ?: return@mapNotNull null
            (from to to).takeIf { from != to }
        }.groupingBy { it }.eachCount().map { (k, n) -> FileLink(k.first, k.second, n) }
        CodeMap(files, links).also { last = it }
    }

    suspend fun map(level: String, scope: String, limit: Int, stale: Boolean): MapView {
        // A stale map is the last one made, when there is one: quick while the index catches up.
        val map = (if (stale) last else null) ?: current()
        // A scope of src takes src itself and anything under src/, but not srcx/; a blank scope
        // takes every file.
        val files = map.files.values.filter { scope.isBlank() || it.path.startsWith(scope.trimEnd('/') + "/") || it.path == scope }
        // At file level each file is its own node; otherwise files collapse into their module.
        val idOf: (MapFile) -> String = if (level == "file") { f -> f.path } else { f -> f.module }
        // A node's layer is the most common layer of its files, ties going to the layer met first.
        val nodes = files.groupBy(idOf).map { (id, members) ->
            MapNode(id, members.first().module, members.groupingBy { map.layerOf(it) }.eachCount().maxBy { it.value }.key, members.size, members.sumOf { it.lines })
        }
        // Only the limit nodes with the most lines are kept.
        val kept = nodes.sortedByDescending { it.lines }.take(limit)
        val ids = kept.map { it.id }.toSet()
        // File links are lifted to node ids, links inside one node or touching a dropped node are
        // removed, and links between the same two nodes summed: a.kt to b.kt with 2 calls and c.kt
        // to b.kt with 1, in modules m and n, give m to n with 3.
        val links = map.fileLinks.mapNotNull { l ->
            val from = map.files[l.from]?.let(idOf) ?: return@mapNotNull null
            val to = map.files[l.to]?.let(idOf) ?: return@mapNotNull null
            if (from != to && from in ids && to in ids) FileLink(from, to, l.calls) else null
        }.groupBy { it.from to it.to }.map { (k, v) -> FileLink(k.first, k.second, v.sumOf { it.calls }) }
        // truncated compares the kept nodes with all nodes before the limit.
        return MapView(level, scope, kept, links, nodes.size > limit)
    }

    suspend fun file(path: String): FileOnMap? {
        val map = current()
        val file = map.files[path] ?: return null
        // usedBy holds links into the file and uses links out of it; a path not on the map gives
        // null.
        return FileOnMap(file, map.layerOf(file), map.fileLinks.filter { it.to == path }, map.fileLinks.filter { it.from == path }, workspace.outline(path))
    }

    suspend fun inspect(path: String, folder: Boolean, section: String, stale: Boolean): Inspection {
        val map = current()
        val members = members(map, path, folder)
        val inside = members.map { it.path }.toSet()
        // The same key is used by summarizeWith and stopSummarizing; the folder flag keeps a
        // folder and a file of the same path apart.
        val key = "$folder:$path"
        val kept = summaries()[key]
        // Fresh only when the kept fingerprint matches the current modified times of the current
        // members, so an added or removed file also makes it stale.
        val fresh = kept?.fingerprint == fingerprint(members)
        // Only links that cross the boundary of the inspected files count; kept text is returned
        // when fresh, or stale when the caller allows it.
        return Inspection(
            path, folder, section, inside.sorted(), members.sumOf { it.lines },
            map.fileLinks.filter { it.to in inside && it.from !in inside }, map.fileLinks.filter { it.from in inside && it.to !in inside },
            if (folder) emptyList() else workspace.outline(path),
            kept?.text?.takeIf { fresh || stale }, kept?.focus, kept != null && !fresh, summarizing.containsKey(key),
        )
    }

    /**
     * Keeps the focus of the last summary of this path, if any.
     */
    suspend fun summarize(path: String, folder: Boolean): Inspection = summarizeWith(path, folder, summaries()["$folder:$path"]?.focus)

    /** A new summary that dwells on [focus]; the focus is kept for later summaries of the same code. */
    suspend fun focus(path: String, folder: Boolean, focus: String): Inspection = summarizeWith(path, folder, focus.ifBlank { null })

    fun stopSummarizing(path: String, folder: Boolean) {
        // Cancelling the job makes the waiting summarizeWith fail with 409.
        summarizing["$folder:$path"]?.cancel()
    }

    private suspend fun summarizeWith(path: String, folder: Boolean, focus: String?): Inspection {
        val members = members(current(), path, folder)
        val key = "$folder:$path"
        // The job runs in the manager's scope, so a caller that goes away does not stop it; only
        // stopSummarizing does.
        val job = scope.async {
            // A folder is described by its files' outlines, symbol names only, a file by its full
            // text; either is cut to MAX_TEXT characters.
            val text = if (folder) {
                members.joinToString("\n") { f -> "${f.path} (${f.lines} lines): " + workspace.outline(f.path).joinToString { it.name } }
            } else {
                workspace.file(path).decodeToString()
            }
            val question = (focus?.let { "Focus on: $it\n\n" } ?: "") + "${if (folder) "Folder" else "File"} $path:\n" + text.take(MAX_TEXT)
            val summary = Summary(models().ask(SUMMARY_ROLE, question).text.trim(), fingerprint(members), focus, System.currentTimeMillis())
            // The summaries are read again under the lock so one written meanwhile under another
            // key is kept.
            synchronized(store) { store.write(SUMMARIES, summaries() + (key to summary)) }
        }
        // A second call for the same key replaces this entry, and remove(key, job) below only
        // clears the entry while it still holds this job.
        summarizing[key] = job
        try {
            job.await()
        } catch (e: CancellationException) {
            // If the caller itself was cancelled this rethrows that; otherwise the job was stopped
            // and the caller gets 409. Other failures of the job come out of await as they are.
            currentCoroutineContext().ensureActive()
            throw WorkspaceException(409, "The summary was stopped.")
        } finally {
            summarizing.remove(key, job)
        }
        // Answers with the fresh summary, section what and no stale text.
        return inspect(path, folder, "what", false)
    }

    /** The shortest chain of calls, either way, that joins two files. */
    suspend fun path(from: String, to: String): MapPath {
        val map = current()
        if (from !in map.files || to !in map.files) throw WorkspaceException(404, "Both ends must be files on the map.")
        // Links count both ways, so the chain ignores who calls whom.
        val next = (map.fileLinks.map { it.from to it.to } + map.fileLinks.map { it.to to it.from }).groupBy({ it.first }, { it.second })
        // Each reached file maps to the file it was reached from; the start maps to itself.
        val came = mutableMapOf(from to from)
        val queue = ArrayDeque(listOf(from))
        // Breadth first, so to is first reached by a chain of fewest hops.
        while (queue.isNotEmpty() && to !in came) {
            val at = queue.removeFirst()
            next[at].orEmpty().filter { it !in came }.forEach { came[it] = at; queue += it }
        }
        // No chain gives an empty list, not an error.
        if (to !in came) return MapPath(from, to, emptyList())
        // Walks back from to until from, then reverses: with a calling b and c calling b, path(a,
        // c) gives a, b, c. When from equals to the result is just from.
        return MapPath(from, to, generateSequence(to) { if (it == from) null else came[it] }.toList().reversed())
    }

    /** One stop per large module: its most connected file. */
    suspend fun tour(): MapTourResponse? {
        if (workspace.root == null) return null
        val map = current()
        // Weight counts the link entries a file is in, as caller or callee, not the number of
        // calls.
        val weight = (map.fileLinks.map { it.from } + map.fileLinks.map { it.to }).groupingBy { it }.eachCount()
        // Only code files count; the TOUR_STOPS modules with most lines are kept, and each stop is
        // the module's heaviest file, ties broken by lines.
        val stops = map.files.values.filter { it.category == "code" }.groupBy { it.module }.entries
            .sortedByDescending { (_, files) -> files.sumOf { it.lines } }.take(TOUR_STOPS)
            .map { (module, files) ->
                val file = files.maxWith(compareBy<MapFile>({ weight[it.path] ?: 0 }, { it.lines }))
                TourStop(file.path, module, "the most connected of the ${files.size} files of $module")
            }
        return MapTourResponse(stops)
    }

    suspend fun search(q: String, limit: Int): MapSearch {
        val map = current()
        // Shorter paths first; a blank query matches every path but searches no symbols.
        val files = map.files.keys.filter { it.contains(q, ignoreCase = true) }.sortedBy { it.length }.take(limit)
        return MapSearch(q, files, if (q.isBlank()) emptyList() else workspace.symbols(q, limit, null))
    }

    fun explainStatus(): ModuleTexts = moduleTexts(EXPLANATIONS)
    suspend fun explain(): ModuleTexts = startModuleJob(EXPLANATIONS, EXPLAIN_ROLE)
    /**
     * A cancelled job is no longer active, so the returned status shows it stopped, with the texts
     * written so far.
     */
    fun stopExplaining(): ModuleTexts = moduleJobs[EXPLANATIONS]?.cancel().let { moduleTexts(EXPLANATIONS) }
    suspend fun buildKnowledge(): ModuleTexts = startModuleJob(KNOWLEDGE, KNOWLEDGE_ROLE)
    fun stopKnowledge() {
        moduleJobs[KNOWLEDGE]?.cancel()
    }

    /**
     * Hiding is only recorded; moduleTexts leaves hidden entries out, and a new knowledge run
     * clears the hidden set along with the texts.
     */
    fun hideEntry(id: String): ModuleTexts = synchronized(store) {
        val kept = kept(KNOWLEDGE)
        if (id !in kept.texts) throw WorkspaceException(404, "There is no knowledge entry $id.")
        store.write(KNOWLEDGE, kept.copy(hidden = kept.hidden + id))
        moduleTexts(KNOWLEDGE)
    }

    /**
     * A missing file reads as an idle job with nothing written.
     */
    private fun kept(name: String) = store.read(name, object : TypeReference<ModuleTexts>() {}) { ModuleTexts(false, 0, 0, emptyMap()) }

    private fun moduleTexts(name: String): ModuleTexts {
        val kept = kept(name)
        // running comes from the live job, since the stored value is always false.
        return kept.copy(running = moduleJobs[name]?.isActive == true, texts = kept.texts - kept.hidden)
    }

    /** Writes one text per module in the background, keeping each as it comes. */
    private suspend fun startModuleJob(name: String, role: String): ModuleTexts {
        // The modules are fixed when the run starts.
        val modules = current().files.values.filter { it.category == "code" }.groupBy { it.module }
        // Locked so two calls cannot both find no live job and start two.
        synchronized(moduleJobs) {
            if (moduleJobs[name]?.isActive != true) {
                // A new run clears the earlier texts and sets total to the number of code modules.
                store.write(name, ModuleTexts(false, 0, modules.size, emptyMap()))
                moduleJobs[name] = scope.launch {
                    for ((module, files) in modules) {
                        val outline = files.joinToString("\n") { f -> "${f.path}: " + workspace.outline(f.path).joinToString { it.name } }
                        val text = models().ask(role, "Module $module:\n${outline.take(MAX_TEXT)}").text.trim()
                        // Each module's text is stored as it arrives, so a stopped or failed run
                        // keeps what it finished and done counts it.
                        synchronized(store) { kept(name).let { store.write(name, it.copy(done = it.done + 1, texts = it.texts + (module to text))) } }
                    }
                }
            }
        }
        return moduleTexts(name)
    }

    suspend fun start(): StartPoints {
        val map = current()
        // Entry candidates by file name alone, shallowest first.
        val entries = map.files.keys.filter { ENTRY.matches(it.substringAfterLast('/')) }.sortedBy { it.count { c -> c == '/' } }
        // Modules of every category, ordered by total lines.
        val modules = map.files.values.groupBy { it.module }.entries.sortedByDescending { (_, f) -> f.sumOf { it.lines } }.map { it.key }
        return StartPoints(readme(map), entries.take(10), modules.take(10))
    }

    suspend fun overview(): Overview {
        val map = current()
        val readme = readme(map)?.let { text(it) }.orEmpty()
        // The description is the first paragraph, split on blank lines, that is not a heading, a
        // callout, HTML or an image.
        val description = readme.split(Regex("\\n\\s*\\n")).map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("[!") && !it.startsWith("<") && !it.startsWith("![") }.orEmpty()
        // A package.json that fails to parse is treated as absent.
        val pkg = if ("package.json" in map.files) runCatching { Json.mapper.readTree(text("package.json")) }.getOrNull() else null
        // The homepage wins when it starts with http; otherwise the first readme URL not
        // containing a SITE_SKIP word, with trailing punctuation trimmed.
        val website = pkg?.path("homepage")?.asString(null)?.takeIf { it.startsWith("http") }
            ?: Regex("https?://[^\\s)\"'>]+").findAll(readme).map { it.value.trimEnd('.', ',', ';', ':') }.firstOrNull { SITE_SKIP.none(it::contains) }
        // Without a package name the open folder's own name is used.
        val name = pkg?.path("name")?.asString(null) ?: workspace.root!!.fileName.toString()
        return Overview(
            Brand(name, website), description, map.files.values.mapNotNull { it.language }.groupingBy { it }.eachCount(), map.files.size,
            map.files.values.map { it.module }.distinct().size, overviewTexts(), guides(map), overviewRevision.value,
        )
    }

    suspend fun overviewPatterns(): Patterns {
        val map = current()
        // Manifests under node_modules are skipped; the rest are joined and lowercased for
        // matching.
        val manifests = map.files.keys.filter { it.substringAfterLast('/') in MANIFESTS && !it.contains("node_modules/") }.map { text(it) }.joinToString("\n").lowercase()
        // A framework counts only between delimiters such as quotes, slashes or spaces, so next
        // matches "next": but not the word nextra.
        val frameworks = FRAMEWORKS.filter { Regex("[\"'/:\\s]${Regex.escape(it)}[\"'@:=<\\s-]").containsMatchIn(manifests) }
        // Files under .github and .cursor are added, since the index leaves those folders out.
        val paths = map.files.keys + hidden()
        val practices = PRACTICES.filter { (_, test) -> paths.any { test.containsMatchIn(it) } }.map { it.first }
        return Patterns(frameworks, practices)
    }

    /** Commits per author in each module, from git (paths relative to the open folder); null outside a repository. */
    suspend fun overviewPeople(): People? {
        val root = workspace.root ?: return null
        // The last 2000 non-merge commits, each printed as @author followed by its changed paths;
        // no repository or a git failure gives null.
        val log = git(root, "log", "--no-merges", "-n", "2000", "--format=@%an", "--name-only", "--relative") ?: return null
        val apps = mutableMapOf<String, MutableMap<String, Int>>()
        var author = ""
        // An author line sets the current author; each path after it adds one to that author in
        // the path's module.
        for (line in log.lines()) {
            if (line.startsWith("@")) author = line.drop(1)
            else if (line.isNotBlank()) apps.getOrPut(moduleOf(line)) { mutableMapOf() }.merge(author, 1, Int::plus)
        }
        return People(apps)
    }

    suspend fun overviewGuide(path: String): String? = if (path in guides(current())) text(path) else null

    /** The model's word on one part of the overview: description, patterns, people or a module. */
    suspend fun explainOverview(part: String, fresh: Boolean): Map<String, String> {
        if (part.isBlank()) throw WorkspaceException(400, "Name the part to explain.")
        // A kept text is returned unless fresh is asked for.
        if (!fresh) overviewTexts()[part]?.let { return mapOf("part" to part, "text" to it) }
        // Named parts get their facts as JSON; any other part must be a module name, given as its
        // files and line counts, or it is a 404.
        val facts = when (part) {
            "patterns" -> Json.write(overviewPatterns())
            "people" -> Json.write(overviewPeople())
            "description" -> Json.write(overview().copy(explanations = emptyMap()))
            else -> current().files.values.filter { it.module == part }.ifEmpty { throw WorkspaceException(404, "$part is not a part of the overview.") }
                .joinToString("\n") { "${it.path} (${it.lines} lines)" }
        }
        val text = models().ask(OVERVIEW_ROLE, "Part: $part\n${facts.take(MAX_TEXT)}").text.trim()
        // Merged into the other parts under the lock, then the revision rises for listeners.
        synchronized(store) { store.write(OVERVIEW, overviewTexts() + (part to text)) }
        overviewRevision.value++
        return mapOf("part" to part, "text" to text)
    }

    private fun overviewTexts() = store.read(OVERVIEW, object : TypeReference<Map<String, String>>() {}) { emptyMap() }

    suspend fun health(): Health {
        val map = current()
        val kept = healthKept()
        // Findings are recomputed on each call and rulings attached by id, so a ruling whose
        // finding is gone stays stored but is not shown.
        val findings = findings(map).map { it.copy(ruling = kept.rulings[it.id]) }
        return Health(healthRevision.value, kept.checkedAt, kept.summary, findings, kept.inputs)
    }

    /** Checks again and has the model weigh the findings with the user's inputs and rulings. */
    suspend fun refreshHealth(): Health {
        val now = health()
        // Each finding carries its ruling and note, followed by the team's inputs, as the model's
        // question.
        val question = "Findings:\n" + now.findings.joinToString("\n") { "- ${it.title}" + (it.ruling?.let { r -> " [ruled ${r.ruling}: ${r.note}]" } ?: "") } +
            "\nWhat the team says:\n" + now.inputs.joinToString("\n") { "- ${it.text}" }
        val summary = models().ask(HEALTH_ROLE, question).text.trim()
        // Stored through changeHealth, which also raises the revision.
        return changeHealth { it.copy(summary = summary, checkedAt = System.currentTimeMillis()) }
    }

    suspend fun addHealthInput(text: String): Health {
        if (text.isBlank()) throw WorkspaceException(400, "The input is empty.")
        return changeHealth { it.copy(inputs = it.inputs + HealthInput(UUID.randomUUID().toString(), text.trim(), System.currentTimeMillis())) }
    }

    suspend fun removeHealthInput(id: String): Health {
        if (healthKept().inputs.none { it.id == id }) throw WorkspaceException(404, "There is no health input $id.")
        return changeHealth { kept -> kept.copy(inputs = kept.inputs.filterNot { it.id == id }) }
    }

    suspend fun rule(request: HealthRulingRequest): Health {
        // A ruling may only be set on a finding that exists now; a blank ruling removes the kept
        // one.
        if (findings(current()).none { it.id == request.id }) throw WorkspaceException(404, "There is no finding ${request.id}.")
        return changeHealth { kept ->
            kept.copy(rulings = if (request.ruling.isBlank()) kept.rulings - request.id else kept.rulings + (request.id to Ruling(request.ruling, request.note)))
        }
    }

    private suspend fun changeHealth(change: (HealthKept) -> HealthKept): Health {
        // The change applies to a read made under the lock, so concurrent changes are not lost.
        synchronized(store) { store.write(HEALTH, change(healthKept())) }
        healthRevision.value++
        return health()
    }

    private fun healthKept() = store.read(HEALTH, object : TypeReference<HealthKept>() {}) { HealthKept() }

    /** Large files, files that much of the code leans on, modules that call each other, and no tests at all. */
    private fun findings(map: CodeMap): List<Finding> {
        val found = mutableListOf<Finding>()
        // Code files over LARGE_FILE lines are large.
        map.files.values.filter { it.category == "code" && it.lines > LARGE_FILE }
            .forEach { found += Finding("large:${it.path}", "size", "${it.path} has ${it.lines} lines", listOf(it.path), null) }
        // A hub is a file that HUB_USERS or more files call into; links are per file pair, so this
        // counts callers, not calls.
        map.fileLinks.groupBy { it.to }.filter { it.value.size >= HUB_USERS }
            .forEach { (path, users) -> found += Finding("hub:$path", "coupling", "$path is used by ${users.size} files", listOf(path), null) }
        // Module pairs that call each other both ways are reported once, the smaller name first,
        // as cycle:a|b.
        val moduleLinks = map.fileLinks.map { map.files.getValue(it.from).module to map.files.getValue(it.to).module }.filter { it.first != it.second }.toSet()
        moduleLinks.filter { (a, b) -> a < b && (b to a) in moduleLinks }
            .forEach { (a, b) -> found += Finding("cycle:$a|$b", "cycle", "$a and $b call each other", listOf(a, b), null) }
        // Only reported when the map has any files.
        if (map.files.values.none { it.category == "test" } && map.files.isNotEmpty()) found += Finding("tests", "tests", "The folder has no tests", emptyList(), null)
        return found
    }

    fun domains(): Domains = store.read(DOMAINS, object : TypeReference<Domains>() {}) { Domains() }

    /** The model groups the modules into business domains; a module it leaves out is kept under Other. */
    suspend fun mapDomains(): Domains {
        // Sorted distinct code modules, which are also the only names a domain may keep.
        val modules = current().files.values.filter { it.category == "code" }.map { it.module }.distinct().sorted()
        val answer = models().ask(DOMAINS_ROLE, "Modules:\n" + modules.joinToString("\n")).text
        // A line Name: a, b becomes a domain; bullets and spaces around the name are trimmed,
        // lines without a colon or with a name of 60 characters or more are dropped, and only
        // listed module names are kept. A module named in two lines appears in both domains.
        val domains = answer.lines().mapNotNull { line ->
            val name = line.substringBefore(':', "").trim().trim('-', '*', ' ').takeIf { it.isNotEmpty() && it.length < 60 } ?: return@mapNotNull null
            Domain(name, line.substringAfter(':').split(',', ' ').map { it.trim() }.filter { it in modules }.distinct())
        }.filter { it.modules.isNotEmpty() }
        val placed = domains.flatMap { it.modules }.toSet()
        // Modules named in no domain go to Other, added only when it has any.
        val result = Domains(domains + listOfNotNull(Domain("Other", modules.filter { it !in placed }).takeIf { it.modules.isNotEmpty() }))
        synchronized(store) { store.write(DOMAINS, result) }
        return result
    }

    /** What calls the function named [symbol], directly or through others. */
    suspend fun impactOf(symbol: String): ImpactResponse? {
        val index = workspace.index
        // A symbol matches by node id or label, so a label shared by several functions starts from
        // all of them; no match gives null.
        val starts = index.graph.nodes.filter { it.id == symbol || it.label == symbol }.ifEmpty { return null }
        val seen = starts.map { it.id }.toMutableSet()
        val queue = ArrayDeque(seen.toList())
        // Breadth first from each node to the from end of its edges, stopping once IMPACT_LIMIT
        // nodes are seen.
        while (queue.isNotEmpty() && seen.size < IMPACT_LIMIT) {
            index.edges(queue.removeFirst(), false).map { it.from }.filter { seen.add(it) }.forEach { queue += it }
        }
        // The matched functions themselves are not callers.
        val callers = seen.mapNotNull { index.node(it) } - starts.toSet()
        return impactResponse(symbol, starts.map { it.file }.distinct(), callers.map { it.file }, callers.map { "${it.owner.ifEmpty { it.file }}.${it.label}" })
    }

    /** What the changes between [base] (HEAD when null) and [head] (the working tree when null) reach. */
    suspend fun impact(base: String?, head: String?): ImpactResponse? {
        val root = workspace.root ?: return null
        // With both refs null this compares HEAD with the working tree; a git failure or no
        // repository gives null.
        val changed = git(root, *listOfNotNull("diff", "--name-only", "--relative", base ?: "HEAD", head).toTypedArray())?.lines()?.filter { it.isNotBlank() } ?: return null
        val map = current()
        val seen = changed.toMutableSet()
        val queue = ArrayDeque(changed)
        val users = map.fileLinks.groupBy({ it.to }, { it.from })
        // Collects every file that reaches a changed file through any chain of calls.
        while (queue.isNotEmpty()) users[queue.removeFirst()].orEmpty().filter { seen.add(it) }.forEach { queue += it }
        val index = workspace.index
        // Functions listed are only the direct callers, in unchanged files, of functions in
        // changed files.
        val functions = index.graph.edges.filter { e -> index.node(e.to)?.file in changed && index.node(e.from)?.file !in changed }
            .mapNotNull { index.node(it.from)?.label }
        return impactResponse(null, changed, (seen - changed.toSet()).toList(), functions)
    }

    private fun impactResponse(symbol: String?, changed: List<String>, files: List<String>, functions: List<String>) =
        ImpactResponse(symbol, changed, files.distinct().sorted(), functions.distinct().sorted(), (changed + files).map(::moduleOf).distinct().sorted())

    private fun members(map: CodeMap, path: String, folder: Boolean): List<MapFile> {
        // A blank folder path takes every file; a file path takes just that file.
        val members = if (folder) map.files.values.filter { path.isBlank() || it.path.startsWith(path.trimEnd('/') + "/") } else listOfNotNull(map.files[path])
        return members.ifEmpty { throw WorkspaceException(404, "$path is not on the map.") }
    }

    private fun fingerprint(files: List<MapFile>): String =
        files.sortedBy { it.path }.joinToString { "${it.path}:${workspace.index.files[it.path]?.modified}" }.hashCode().toString(16)

    private fun summaries() = store.read(SUMMARIES, object : TypeReference<Map<String, Summary>>() {}) { emptyMap() }

    /**
     * The readme with the shortest path, so README.md wins over docs/README.md; matched on the
     * name before the last dot, in any case.
     */
    private fun readme(map: CodeMap) = map.files.keys.filter { it.substringBeforeLast('.').equals("readme", true) }.minByOrNull { it.length }

    /**
     * Guides match GUIDES by whole path, so only at the top, plus any file under .cursor/rules.
     */
    private fun guides(map: CodeMap) = (map.files.keys + hidden()).filter { it in GUIDES || it.startsWith(".cursor/rules/") }.sorted()

    // The index leaves out hidden folders; those the overview reads are walked on disk.
    private fun hidden() = workspace.root?.let { root ->
        listOf(".github", ".cursor").flatMap { d -> DefaultWorkspaceManager.walk(root.resolve(d)).map { "$d/$it" } }
    }.orEmpty()

    private suspend fun text(path: String) = workspace.file(path).decodeToString()

    /**
     * Any failure or a result that is not ok gives null, which callers take as no repository.
     */
    private suspend fun git(root: Path, vararg args: String): String? =
        runCatching { GitCommand(root).run(*args) }.getOrNull()?.takeIf { it.ok }?.out

    private companion object {
        const val SUMMARIES = "summaries.json"
        const val EXPLANATIONS = "explanations.json"
        const val KNOWLEDGE = "knowledge.json"
        const val OVERVIEW = "overview.json"
        const val HEALTH = "health.json"
        const val DOMAINS = "domains.json"
        /**
         * Characters of text sent to the model at most per question.
         */
        const val MAX_TEXT = 24_000
        const val TOUR_STOPS = 8
        const val LARGE_FILE = 1000
        const val HUB_USERS = 10
        const val IMPACT_LIMIT = 500
        const val SUMMARY_ROLE = "Summarize for a newcomer what this code is for and how it works, in a short paragraph."
        const val EXPLAIN_ROLE = "Say in two sentences what this module of a code base does."
        const val KNOWLEDGE_ROLE = "List as short facts what a newcomer needs to know about this module: purpose, key files, pitfalls."
        const val OVERVIEW_ROLE = "Explain this part of a repository's overview in a short paragraph."
        const val HEALTH_ROLE = "From these findings and the team's notes, say briefly what matters most for the code's health."
        const val DOMAINS_ROLE = "Group these modules into business domains. Answer one line per domain: `Domain name: module, module`."
        val GUIDES = setOf("CLAUDE.md", "AGENTS.md", "GEMINI.md", ".cursorrules", ".windsurfrules", ".github/copilot-instructions.md")
        val ENTRY = Regex("(?i)(main|index|app|server|program|__main__|manage|cli)\\.\\w+")
        val SITE_SKIP = listOf("github.com", "shields.io", "badge", "localhost", "127.0.0.1")
        val MANIFESTS = setOf("package.json", "pom.xml", "build.gradle", "build.gradle.kts", "requirements.txt", "pyproject.toml", "go.mod", "Cargo.toml", "Gemfile", "composer.json")
        val FRAMEWORKS = listOf("react", "vue", "angular", "svelte", "next", "express", "nestjs", "django", "flask", "fastapi", "spring-boot", "ktor", "rails", "laravel", "gin", "actix-web", "jest", "pytest", "junit", "vite", "webpack", "tailwindcss")
        val TEST = Regex("(^|/)(tests?|spec|__tests__)/|[._-](test|spec)\\.\\w+$")
        val PRACTICES = listOf(
            "tests" to TEST,
            "continuous integration" to Regex("^\\.github/workflows/|^\\.gitlab-ci\\.yml$|^Jenkinsfile$"),
            "containers" to Regex("(^|/)(Dockerfile|docker-compose\\.ya?ml|compose\\.ya?ml)$"),
            "infrastructure as code" to Regex("\\.tf$|(^|/)(k8s|helm|charts)/"),
            "documentation" to Regex("(?i)^docs?/"),
        )

        /** The first two folders of a path; a file at the top is in module ".". */
        fun moduleOf(path: String): String = path.split('/').dropLast(1).take(2).joinToString("/").ifEmpty { "." }

        /**
         * The first match wins, so config/app.test.yml is test and docs/guide.md is doc.
         */
        fun categoryOf(path: String): String {
            val lower = path.lowercase()
            return when {
                TEST.containsMatchIn(lower) -> "test"
                Regex("\\.(md|rst|txt|adoc)$").containsMatchIn(lower) -> "doc"
                Regex("\\.(json|ya?ml|toml|xml|ini|cfg|properties|lock|env)$").containsMatchIn(lower) -> "config"
                else -> "code"
            }
        }
    }
}
