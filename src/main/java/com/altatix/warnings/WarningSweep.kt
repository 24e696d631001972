/*
 * Keeps a short per-folder history of warning sweeps and runs their slow parts in the background.
 * open and fix refuse while the folder has a running job, persist the new state, then hand the
 * build or the AI calls to that folder's one job. Every later change goes through update, which
 * under one mutex rewrites the folder's JSON and publishes the list. A sweep moves from scanning
 * to open, through fixing back to open, or ends stopped or failed.
 */
package com.altatix.warnings

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.Compiler
import com.altatix.compiler.folderFile
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * Sweeps over a folder's build warnings: a sweep gathers the warnings of a build, and fixing them
 * asks the AI for each file's corrected text and writes it through the [CodeWriter], so each fix
 * can be shown and undone like any other edit. The sweeps of each folder are kept under the data
 * folder, newest first.
 */
class WarningSweep(
    data: Path,
    private val compiler: Compiler,
    private val writer: CodeWriter,
    private val models: () -> AiModels,
) {
    private val store = JsonFiles(data.resolve("warnings"))
    /**
     * A supervisor, so one failed sweep job does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Finished jobs stay here until replaced or stopped, which is why busy checks isActive.
     */
    private val jobs = ConcurrentHashMap<Path, Job>()
    /**
     * One lock for every folder serialises read, change and write of the history, so concurrent
     * updates keep each other's changes.
     */
    private val lock = Mutex()
    private val changed = MutableStateFlow<List<SweepResponse>>(emptyList())

    /** The sweeps of the folder that changed last, newest first. */
    val sweeps: StateFlow<List<SweepResponse>> = changed

    suspend fun current(root: Path): SweepResponse? = history(root).firstOrNull()

    suspend fun history(root: Path): List<SweepResponse> = withContext(Dispatchers.IO) { store.read(folderFile(root), SWEEPS) { emptyList() } }

    suspend fun kept(root: Path, id: String): SweepResponse =
        history(root).firstOrNull { it.id == id } ?: throw SweepException(404, "There is no sweep $id.")

    /** Opens a sweep over the warnings under [scope] of [units] (all that can build when empty), building them first when [scan]. */
    suspend fun open(root: Path, files: List<String>, scope: String?, scan: Boolean, units: List<String>?): SweepResponse {
        busy(root)
        // Given units are used as they are; null or empty falls back to every unit of the files
        // that the compiler can build.
        val ids = units.orEmpty().ifEmpty { compiler.units(root, files).filter { compiler.buildable(root, it.kind, it.manifest) }.map { it.id } }
        if (ids.isEmpty()) throw SweepException(422, "The folder has no build to sweep.")
        val sweep = SweepResponse(UUID.randomUUID().toString(), System.currentTimeMillis(), "scanning", scope?.ifBlank { null }, ids, emptyList())
        // Saved as scanning before the job starts, so it is already the current sweep when this
        // returns.
        save(root, sweep)
        work(root, sweep.id) {
            // With scan the units are built now; otherwise the compiler's last known problems are
            // used.
            val problems = (if (scan) compiler.buildNow(root, files, ids) else compiler.problems(root)).problems
            // Scope is a path prefix; warnings are numbered w1, w2 and on after filtering, so ids
            // hold only within one sweep.
            val warnings = problems.filter { it.severity == Compiler.WARNING && it.unit in ids && (sweep.scope == null || it.path.startsWith(sweep.scope)) }
                .mapIndexed { i, p -> SweepWarningResponse("w${i + 1}", p.unit, p.path, p.line, p.column, p.message, OPEN) }
            update(root, sweep.id) { it.copy(state = OPEN, warnings = warnings) }
        }
        return sweep
    }

    /** Fixes the warnings [ids] (all open ones when empty), one file at a time, in the background. */
    suspend fun fix(root: Path, files: List<String>, ids: List<String>): SweepResponse {
        busy(root)
        val sweep = current(root) ?: throw SweepException(404, "Open a sweep first.")
        val chosen = sweep.warnings.filter { it.state == OPEN && (ids.isEmpty() || it.id in ids) }
        if (chosen.isEmpty()) throw SweepException(409, "None of these warnings is open.")
        val fixing = update(root, sweep.id) { it.copy(state = "fixing") }
        work(root, sweep.id) {
            // One AI request per file carries all its chosen warnings; files go one after another
            // and each is written as soon as its answer comes.
            for ((path, warnings) in chosen.groupBy { it.path }) {
                // A failing file marks only its own warnings failed and the loop goes on;
                // cancellation is rethrown so stop ends it.
                val outcome = runCatching { fixFile(path, warnings) }
                    .onFailure { if (it is CancellationException) throw it }
                update(root, sweep.id) { s ->
                    s.copy(warnings = s.warnings.map { w ->
                        if (w !in warnings) w
                        else outcome.fold({ w.copy(state = "fixed", edit = it, reason = null) }, { w.copy(state = "failed", reason = it.message) })
                    })
                }
            }
            // Back to open once every file is tried, with fixed and failed warnings kept as they
            // are.
            update(root, sweep.id) { it.copy(state = OPEN) }
        }
        return fixing
    }

    suspend fun stop(root: Path): SweepResponse {
        val sweep = current(root) ?: throw SweepException(404, "There is no sweep to stop.")
        // Removed, cancelled and joined before stopped is written, so the job cannot overwrite
        // that state afterwards; with no job entry it throws 409.
        jobs.remove(root)?.let { it.cancel(); it.join() } ?: throw SweepException(409, "The sweep is not working.")
        return update(root, sweep.id) { it.copy(state = "stopped") }
    }

    /** Takes back the fix of [path] in the current sweep; its warnings are open again. */
    suspend fun undo(root: Path, path: String): SweepResponse {
        busy(root)
        val sweep = current(root) ?: throw SweepException(404, "There is no sweep.")
        // Warnings of one file fixed in the same call share one edit; the first one found is
        // taken.
        val edit = editOf(sweep, path)
        // The file is restored before the sweep changes; if undo throws, the sweep stays as it
        // was.
        writer.undo(edit)
        return update(root, sweep.id) { s -> s.copy(warnings = s.warnings.map { if (it.edit == edit) it.copy(state = OPEN, edit = null) else it }) }
    }

    /** The text of [path] before and after its fix in [sweepId] (the current sweep when null). */
    suspend fun shown(root: Path, path: String, sweepId: String?): SweepFixResponse {
        val sweep = sweepId?.let { kept(root, it) } ?: current(root) ?: throw SweepException(404, "There is no sweep.")
        val edit = editOf(sweep, path)
        val detail = writer.detail(edit)
        return SweepFixResponse(sweep.id, path, edit, detail.before, detail.after)
    }

    private fun editOf(sweep: SweepResponse, path: String): String =
        sweep.warnings.firstOrNull { it.path == path && it.edit != null }?.edit ?: throw SweepException(404, "The sweep has fixed nothing in $path.")

    /** Asks for [path] with [warnings] fixed and writes the answer; gives the edit's id. */
    private suspend fun fixFile(path: String, warnings: List<SweepWarningResponse>): String {
        // The version read here, before the AI call, is the one passed to save.
        val file = writer.read(path)
        val question = buildString {
            append("File: $path\nWarnings:\n")
            warnings.forEach { append("line ${it.line}: ${it.message}\n") }
            append("\n```\n${file.text}\n```\n")
        }
        val answer = models().ask(INSTRUCTIONS, question).text
        // The first fenced block's contents with trailing whitespace trimmed; one newline is added
        // back when saving.
        val code = CODE.find(answer)?.groupValues?.get(1)?.trimEnd()
            ?: throw SweepException(422, "The model answered without the file.")
        if (code.isBlank()) throw SweepException(422, "The model answered with an empty file.")
        return writer.save(path, code + "\n", file.version, Author.ASSISTANT).id
    }

    private fun busy(root: Path) {
        // Only a running job blocks; finished or cancelled ones left in the map do not.
        if (jobs[root]?.isActive == true) throw SweepException(409, "The sweep is still working; stop it first.")
    }

    /** Runs [block] as the folder's one job; a failure leaves the sweep failed with its reason. */
    private fun work(root: Path, id: String, block: suspend () -> Unit) {
        jobs[root] = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so a stop does not mark the sweep failed; stop writes its own state.
                throw e
            } catch (e: Exception) {
                // Any other error fails the whole sweep with its message; warnings already fixed
                // keep their state.
                update(root, id) { it.copy(state = "failed", reason = e.message) }
            }
        }
    }

    private suspend fun save(root: Path, sweep: SweepResponse) = lock.withLock {
        // The given sweep goes first, replacing one with the same id, and only the newest KEPT
        // stay.
        val all = (listOf(sweep) + history(root).filter { it.id != sweep.id }).take(KEPT)
        withContext(Dispatchers.IO) { store.write(folderFile(root), all) }
        changed.value = all
    }

    private suspend fun update(root: Path, id: String, edit: (SweepResponse) -> SweepResponse): SweepResponse = lock.withLock {
        val all = history(root).map { if (it.id == id) edit(it) else it }
        withContext(Dispatchers.IO) { store.write(folderFile(root), all) }
        changed.value = all
        // Throws NoSuchElementException when the sweep is no longer in the history.
        all.first { it.id == id }
    }

    private companion object {
        const val OPEN = "open"
        const val KEPT = 20
        val SWEEPS = object : TypeReference<List<SweepResponse>>() {}
        // The first fenced block; the language word after the fence is optional.
        val CODE = Regex("```\\w*\\s*([\\s\\S]*?)```")
        const val INSTRUCTIONS = "You fix compiler warnings in one file without changing what the code does. " +
            "Answer with the whole corrected file in one fenced code block and nothing else."
    }
}
