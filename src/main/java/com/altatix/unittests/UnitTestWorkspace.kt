/*
 * Runs a folder's tests with pytest or Maven as child processes and turns their JUnit XML reports
 * into recorded attempts. Each folder gets its own store, named by a hash of its path, holding
 * saved profiles, a capped history and one log per attempt. start and rerunFailed both turn their
 * choice into tool arguments with targets. launch then starts the process, records a running
 * attempt at once and leaves a coroutine to wait, read the reports and record the final state.
 * Live processes and stop requests are shared sets keyed by attempt id, and watch streams each
 * recorded attempt of one folder.
 */
package com.altatix.unittests

import com.altatix.assistant.JsonFiles
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.trace.TestTracing
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.w3c.dom.Element
import tools.jackson.core.type.TypeReference

/** Runs a folder's tests with pytest or Maven and reads their JUnit XML; profiles, attempts and logs are kept per folder under [dir]. */
class UnitTestWorkspace(private val dir: Path, private val tracing: TestTracing) {
    /**
     * SupervisorJob keeps one failing waiter from cancelling the others; IO suits waiters that
     * block on waitFor.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<String, Process>()
    private val stopped = ConcurrentHashMap.newKeySet<String>()
    /**
     * No replay, so a watcher sees only attempts recorded after it subscribes; tryEmit never
     * suspends record.
     */
    private val attempts = MutableSharedFlow<Pair<Path, UnitTestAttempt>>(extraBufferCapacity = 64)

    /**
     * The store folder is the first 8 bytes of the SHA-256 of the path string as 16 hex
     * characters, so the same path string always maps to the same store.
     */
    private fun files(root: Path) = JsonFiles(dir.resolve(MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray()).take(8).joinToString("") { "%02x".format(it) }))

    /** The saved profiles, then those the folder's build files suggest. */
    fun profiles(root: Path): List<UnitTestProfile> {
        val saved = files(root).read("profiles.json", object : TypeReference<List<UnitTestProfile>>() {}) { emptyList() }
        val found = listOfNotNull(
            UnitTestProfile("maven", "Maven", "maven").takeIf { Files.isRegularFile(root.resolve("pom.xml")) },
            UnitTestProfile("pytest", "pytest", "pytest").takeIf { sources(root).any { PYTEST.matches(it.fileName.toString()) } },
        )
        // Saved profiles win: a detected maven or pytest profile is added only if no saved one
        // already uses its id.
        return saved + found.filter { f -> saved.none { it.id == f.id } }
    }

    fun save(root: Path, profile: UnitTestProfile) {
        if (profile.id.isBlank() || profile.tool !in TOOLS) throw UnitTestRefusal(400, "A profile needs an id and a tool: ${TOOLS.joinToString()}.")
        val store = files(root)
        val saved = store.read("profiles.json", object : TypeReference<List<UnitTestProfile>>() {}) { emptyList() }
        // Saving an existing id replaces that entry, and the replacement moves to the end of the
        // list.
        store.write("profiles.json", saved.filter { it.id != profile.id } + profile)
    }

    /** The tests in [file], for each profile whose tool runs such a file. */
    fun filePlans(root: Path, file: String): List<UnitTestPlan> {
        val path = root.resolve(file).normalize()
        // normalize folds .. away before the check, so ../x lands outside root and is refused as
        // missing, like a path that is not a regular file.
        if (!path.startsWith(root) || !Files.isRegularFile(path)) throw UnitTestRefusal(404, "There is no file $file.")
        val text = Files.readString(path)
        val name = path.fileName.toString()
        return profiles(root).mapNotNull { profile ->
            when {
                // Every def whose name starts with test counts, indented class methods too; the
                // suite is the file path as given.
                profile.tool == "pytest" && PYTEST.matches(name) -> UnitTestPlan(profile.id, file, Regex("(?m)^\\s*def (test\\w*)").findAll(text).map { it.groupValues[1] }.toList())
                profile.tool == "maven" && name.endsWith(".java") && "/src/test/" in "/$file" -> {
                    val pkg = Regex("(?m)^package ([\\w.]+);").find(text)?.groupValues?.get(1)
                    // The suite is the qualified class: package com.x in FooTest.java gives
                    // com.x.FooTest, and no package line gives FooTest.
                    val suite = listOfNotNull(pkg, name.removeSuffix(".java")).joinToString(".")
                    // The lazy match cannot cross { or ;, so @Test public void adds() { yields
                    // adds.
                    UnitTestPlan(profile.id, suite, Regex("@Test[^{;]*?(?:void)\\s+(\\w+)\\s*\\(").findAll(text).map { it.groupValues[1] }.toList())
                }
                else -> null
            }
        }
    }

    fun history(root: Path): List<UnitTestAttempt> = files(root).read("history.json", object : TypeReference<List<UnitTestAttempt>>() {}) { emptyList() }

    /** The test files of profile [id] that changed from [base] to [head] (to the working tree when head is empty). */
    fun changed(root: Path, id: String, base: String, head: String): List<String> {
        val profile = profile(root, id)
        // Blank base means HEAD and a blank head drops the second side, so base abc alone runs git
        // diff --name-only abc, comparing abc with the working tree.
        val range = listOf(base.ifBlank { "HEAD" }) + listOfNotNull(head.ifBlank { null })
        val git = ProcessBuilder(listOf("git", "diff", "--name-only") + range).directory(root.toFile()).redirectErrorStream(true).start()
        val out = git.inputStream.bufferedReader().readText()
        // A timeout or non-zero exit is refused with 409, carrying git's output with stderr merged
        // in.
        if (!git.waitFor(30, TimeUnit.SECONDS) || git.exitValue() != 0) throw UnitTestRefusal(409, out.trim().ifBlank { "git diff failed." })
        return out.lines().filter { it.isNotBlank() }.filter { file ->
            val name = file.substringAfterLast('/')
            if (profile.tool == "pytest") PYTEST.matches(name) else "/src/test/" in "/$file"
        }
    }

    fun log(root: Path, id: String): String {
        val file = files(root).dir.resolve("$id.log")
        if (!Files.isRegularFile(file)) throw UnitTestRefusal(404, "There is no log of attempt $id.")
        return Files.readString(file)
    }

    /** Starts [profile] on the whole folder, one [suite] or one [case] of it; the attempt is watched to its end. */
    suspend fun start(root: Path, profile: UnitTestProfile, suite: String, case: String): UnitTestAttempt =
        launch(root, profile, suite, case, targets(profile.tool, listOf(suite to case).filter { it.first.isNotBlank() }))

    suspend fun rerunFailed(root: Path, id: String): UnitTestAttempt {
        val attempt = history(root).firstOrNull { it.id == id } ?: throw UnitTestRefusal(404, "There is no attempt $id.")
        val failed = attempt.cases.filter { it.status == CaseStatus.FAILED || it.status == CaseStatus.ERROR }
        if (failed.isEmpty()) throw UnitTestRefusal(409, "Nothing failed in attempt $id.")
        // Failed and erroring cases rerun with the profile stored in that attempt; cases
        // (tests/test_a.py, test_x) and (tests/test_a.py, test_y) become targets
        // tests/test_a.py::test_x and tests/test_a.py::test_y.
        return launch(root, attempt.profile, attempt.suite, "", targets(attempt.profile.tool, failed.map { it.suite to it.name }))
    }

    fun stop(root: Path, id: String) {
        val process = running[id] ?: throw UnitTestRefusal(404, "Attempt $id is not running.")
        // Marked before the kill, so the waiter, woken when the process dies, finds the id and
        // records stopped.
        stopped += id
        // Children first: mvn and python may fork processes that outlive their parent.
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    /** Whether each profile's tool answers here. */
    fun health(root: Path): List<UnitTestHealth> = profiles(root).map { profile ->
        val probe = if (profile.tool == "pytest") listOf("python3", "-m", "pytest", "--version") else listOf("mvn", "-v")
        // A probe that cannot start throws here, and runCatching turns that into not ready with a
        // not-installed note.
        val (ready, detail) = runCatching {
            val process = ProcessBuilder(probe).directory(root.toFile()).redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().readText()
            (process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) to text.lines().firstOrNull { it.isNotBlank() }.orEmpty()
        }.getOrElse { false to "${probe.first()} is not installed." }
        UnitTestHealth(profile.id, profile.tool, ready, detail)
    }

    fun watch(root: Path): Flow<UnitTestAttempt> = attempts.filter { it.first == root }.map { it.second }

    // The tool's own way of naming what to run: pytest node ids, surefire's -Dtest.
    private fun targets(tool: String, picked: List<Pair<String, String>>): List<String> = when {
        // Nothing picked gives no target arguments, so the whole folder runs. For Maven, cases are
        // grouped by class: (a.B, x), (a.B, y), (a.C, blank) give -Dtest=a.B#x+y,a.C, and
        // failIfNoSpecifiedTests=false keeps modules with no match from failing.
        picked.isEmpty() -> emptyList()
        // A blank case runs the whole file: (tests/test_a.py, test_x) gives
        // tests/test_a.py::test_x, while (tests/test_a.py, blank) gives tests/test_a.py.
        tool == "pytest" -> picked.map { (suite, case) -> if (case.isBlank()) suite else "$suite::$case" }
        else -> listOf("-Dtest=" + picked.groupBy({ it.first }, { it.second }).entries.joinToString(",") { (suite, cases) ->
            if (cases.any { it.isBlank() }) suite else "$suite#${cases.joinToString("+")}"
        }, "-Dsurefire.failIfNoSpecifiedTests=false")
    }

    private suspend fun launch(root: Path, profile: UnitTestProfile, suite: String, case: String, targets: List<String>): UnitTestAttempt {
        if (profile.tool !in TOOLS) throw UnitTestRefusal(422, "${profile.tool.ifBlank { "That tool" }} tests cannot run here.")
        val store = files(root)
        Files.createDirectories(store.dir)
        val id = UUID.randomUUID().toString().take(8)
        // Surefire takes no reports folder from the command line: the module's own is read, emptied first.
        val reports = if (profile.tool == "pytest") Files.createTempDirectory(store.dir, "reports")
            else root.resolve(profile.cwd).resolve("target/surefire-reports").also { it.toFile().deleteRecursively(); Files.createDirectories(it) }
        // junit_family=xunit1 makes pytest write the file attribute that junit reads as the suite;
        // -rA puts a summary of every outcome in the log.
        val command = if (profile.tool == "pytest") {
            listOf("python3", "-m", "pytest", "-rA", "-o", "junit_family=xunit1", "--junitxml=$reports/pytest.xml") + targets + profile.args
        } else listOf("mvn", "-B", "test") + targets + profile.args
        // Only when the profile asks for tracing; a null from arm lets the run go ahead
        // unrecorded.
        val words = if (profile.trace) tracing.arm(root, "unit-tests:$id") else null
        val builder = ProcessBuilder(command).directory(root.resolve(profile.cwd).toFile()).redirectErrorStream(true)
            .redirectOutput(store.dir.resolve("$id.log").toFile())
        words?.env?.let { builder.environment().putAll(it) }
        val process = try { builder.start() } catch (e: Exception) {
            throw UnitTestRefusal(422, "Could not start ${command.first()}: ${e.message}")
        }
        // Registered before the running attempt is recorded, so stop can find any attempt that has
        // been seen running.
        running[id] = process
        val attempt = UnitTestAttempt(id, profile, suite, case, "running", System.currentTimeMillis(), recording = words?.recording)
        // The running attempt is saved and emitted at once; the final record below replaces it by
        // id.
        record(root, attempt)
        scope.launch {
            val code = runInterruptible { process.waitFor() }
            running.remove(id)
            words?.let { tracing.finish(it.recording) }
            val cases = junit(reports)
            if (profile.tool == "pytest") reports.toFile().deleteRecursively()
            // The first match decides: stop beats all, then any failed or erroring case; a
            // non-zero exit with no cases is error, and any other non-zero Maven exit is failed. A
            // pytest run exiting non-zero with cases but none failing counts as passed.
            val state = when {
                stopped.remove(id) -> "stopped"
                cases.any { it.status == CaseStatus.FAILED || it.status == CaseStatus.ERROR } -> "failed"
                code != 0 && cases.isEmpty() -> "error"
                code != 0 && profile.tool != "pytest" -> "failed"
                else -> "passed"
            }
            record(root, attempt.copy(state = state, endedAt = System.currentTimeMillis(), cases = cases, exitCode = code))
        }
        return attempt
    }

    private fun profile(root: Path, id: String) = profiles(root).firstOrNull { it.id == id } ?: throw UnitTestRefusal(404, "There is no test profile $id.")

    /**
     * record reads, changes and rewrites history.json from both callers and waiters, so it is
     * serialized on this workspace.
     */
    @Synchronized
    private fun record(root: Path, attempt: UnitTestAttempt) {
        val store = files(root)
        // Newest first, any older entry with the same id dropped, capped at MAX_HISTORY: with 50
        // stored, a new id pushes out the oldest.
        store.write("history.json", (listOf(attempt) + history(root).filter { it.id != attempt.id }).take(MAX_HISTORY))
        attempts.tryEmit(root to attempt)
    }

    private fun junit(reports: Path): List<UnitTestCase> = Files.list(reports).use { it.toList() }.filter { it.toString().endsWith(".xml") }.flatMap { file ->
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
        val cases = doc.getElementsByTagName("testcase")
        (0 until cases.length).map { i ->
            val element = cases.item(i) as Element
            fun child(tag: String) = element.getElementsByTagName(tag).item(0) as Element?
            val problem = child("failure") ?: child("error")
            // Precedence is failure, then error, then skipped; a testcase with none of these
            // children passed.
            val status = when {
                child("failure") != null -> CaseStatus.FAILED
                child("error") != null -> CaseStatus.ERROR
                child("skipped") != null -> CaseStatus.SKIPPED
                else -> CaseStatus.PASSED
            }
            // xunit1 pytest reports name the file; surefire reports have no file attribute, so the
            // class name is used.
            val suite = element.getAttribute("file").ifBlank { element.getAttribute("classname") }
            UnitTestCase(suite, element.getAttribute("name"), status, element.getAttribute("time").toDoubleOrNull() ?: 0.0, problem?.getAttribute("message")?.ifBlank { null })
        }
    }

    /**
     * Walks 6 levels below root and drops any path with a segment such as .git, node_modules or
     * target.
     */
    private fun sources(root: Path): List<Path> = Files.walk(root, 6).use { paths ->
        paths.filter { path -> Files.isRegularFile(path) && root.relativize(path).none { it.toString() in SKIPPED_DIRS } }.toList()
    }

    private companion object {
        const val MAX_HISTORY = 50
        val TOOLS = setOf("pytest", "maven")
        val PYTEST = Regex("(test_.*|.*_test)\\.py")
        val SKIPPED_DIRS = setOf(".git", "node_modules", "target", ".venv", "venv", "__pycache__")
    }
}
