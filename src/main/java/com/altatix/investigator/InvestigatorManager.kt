/*
 * Runs and keeps incident investigations per folder. start validates and saves a running case,
 * then launches a coroutine that gathers the scene, asks the model for a cause and suspect lines,
 * and saves the case again as done, stopped or failed. Each folder has at most one running job,
 * tracked in running and cancelled by stop. progress announces state changes to anyone collecting
 * live. Later calls such as engage, check, verdict and note load the case, append or change
 * something, and save it, so the stored JSON is the only record of a case.
 */
package com.altatix.investigator

import com.altatix.assistant.JsonFiles
import com.altatix.client.investigator.Analysis
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.EvidenceItem
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationPage
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.InvestigationSummary
import com.altatix.client.investigator.RootCause
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.SceneResponse
import com.altatix.client.investigator.Suspect
import com.altatix.client.investigator.VerdictRequest
import com.altatix.git.GitCommand
import com.altatix.notification.FailureReason
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * Investigations of incidents in a folder: the model reads the report, its evidence and the
 * repository's recent history, names a root cause and the files it suspects; the person checks the
 * suspects and gives verdicts. Each folder's investigations are kept under data, one file each.
 */
class InvestigatorManager(data: Path, private val scope: CoroutineScope, private val ask: suspend (String, String) -> String) {
    /**
     * Paths passed to files are relative to data, in the form folder/id.json.
     */
    private val files = JsonFiles(data)
    /**
     * Keyed by root. The job removes its own entry when it ends, and stop removes it when
     * cancelling.
     */
    private val running = ConcurrentHashMap<String, Job>()
    /**
     * There is no replay, so only collectors present at the time see an update. tryEmit drops an
     * update when the buffer of 64 is full.
     */
    private val progress = MutableSharedFlow<InvestigationProgress>(extraBufferCapacity = 64)

    /** Every investigation's progress, as it happens. */
    val live: Flow<InvestigationProgress> = progress

    /** The tracked files the report names, by file name, and the latest commits. */
    suspend fun scene(request: SceneRequest): SceneResponse {
        // git also checks that the folder exists and is a repository, failing with 400 or 409.
        val git = git(request.root)
        // Words keep dots and dashes, so "crash in Parser.kt" yields "parser.kt".
        val words = WORD.findAll(request.report).map { it.value.lowercase() }.toSet()
        val listed = git.read("ls-files").lines().filter { it.isNotBlank() }
        // A tracked file matches by its lowercased name, or by that name without its last
        // extension, so "parser" matches src/parser.kt too.
        val named = listed.filter { path -> path.substringAfterLast('/').lowercase().let { name -> name in words || name.substringBeforeLast('.') in words } }
        // Uses run instead of read, so a repository with no commits gives an empty list instead of
        // failing.
        return SceneResponse(request.root, named, git.run("log", "-10", "--format=%h %s").out.lines().filter { it.isNotBlank() })
    }

    fun start(request: InvestigationRequest): InvestigationSummary {
        // Blank report text is refused before anything is stored.
        if (request.report.isBlank()) throw InvestigationException(400, "Describe what went wrong.")
        // Only an active job blocks a new one, so a finished job whose map entry is still present
        // does not.
        if (running[request.root]?.isActive == true) throw InvestigationException(409, "An investigation of this folder is running; stop it or wait.")
        // Refuses with 400 when the root is not an existing folder, before any case is created.
        folder(request.root)
        // The report itself is the first piece of evidence, ahead of what the request brings.
        val reported = EvidenceItem("reported", request.report, at = System.currentTimeMillis())
        // The report is not blank, so it has a first line; its first 80 characters are the title
        // until the model gives one.
        val case = Investigation(UUID.randomUUID().toString(), request.root, request.report, "running", System.currentTimeMillis(),
            Analysis(request.report.lineSequence().first().take(80), null), CaseReview(emptyMap()), listOf(reported) + request.evidence)
        // Saved before launching, so the case shows as running even before the job starts.
        save(case)
        running[request.root] = scope.launch {
            // The first progress update is sent from inside the job, before the scene is read.
            tell(case, "running", "Reading the report and the history")
            // Whatever happens in the job, it ends by computing one final case; only cancellation
            // or another Throwable changes which.
            val done = try {
                // Gathered again here rather than passed in, so the job sees the repository as it
                // is when it runs.
                val scene = scene(SceneRequest(request.root, request.report))
                // Each evidence item is cut to 4,000 characters in the prompt, while the report is
                // sent whole.
                val answer = ask(INSTRUCTIONS, "An incident was reported. Find its root cause. Answer with a title on the first line, " +
                    "then the cause, then each file you suspect on its own line as `path:line: why`.\n\nReport:\n${request.report}\n\n" +
                    "Evidence:\n" + request.evidence.joinToString("\n") { "${it.kind}: ${it.text.take(4_000)}" } +
                    "\n\nFiles the report names: ${scene.files.joinToString()}\nRecent commits:\n" + scene.commits.joinToString("\n"))
                // Tracked paths are read again to keep only suspects that name real tracked files.
                val known = git(request.root).read("ls-files").lines().toSet()
                // For example, "src/app/Main.kt:42: no null check" gives the groups
                // src/app/Main.kt, 42 and "no null check", and is kept only if that path is
                // tracked.
                val suspects = LOCATED.findAll(answer).filter { it.groupValues[1] in known }.toList()
                val first = suspects.firstOrNull()
                // The cause is the first non-blank line after the title that is not a suspect
                // line. If there is none, the whole answer is used.
                val cause = answer.lines().drop(1).firstOrNull { it.isNotBlank() && LOCATED.find(it) == null }?.trim() ?: answer.trim()
                // The title is the answer's first line, up to 120 characters, or the report-based
                // title when that line is blank. The first kept suspect supplies the root cause's
                // file and line. When a path is named twice, its last reason wins in the review.
                case.copy(state = "done", analysis = Analysis(answer.lineSequence().first().trim().take(120).ifBlank { case.analysis.title },
                    RootCause(cause, first?.groupValues?.get(1), first?.groupValues?.get(2)?.toInt())),
                    review = CaseReview(suspects.associate { it.groupValues[1] to Suspect(it.groupValues[1], it.groupValues[3].trim()) }))
            } catch (e: CancellationException) {
                // The steps after this point do not suspend, so the stopped case is still saved
                // and announced after cancellation.
                case.copy(state = "stopped")
            } catch (e: Throwable) {
                // A failure keeps the analysis so far and adds its reason as evidence.
                case.copy(state = "failed", evidence = case.evidence + EvidenceItem("failure", FailureReason.of(e), at = System.currentTimeMillis()))
            }
            // The final case is written before the map entry is removed, so a new start cannot
            // begin while the old result is still unsaved.
            save(done)
            running.remove(request.root)
            tell(done, done.state, done.analysis.title)
        }
        // Returns as soon as the job is launched; the result arrives later through live and the
        // stored file.
        return summary(case)
    }

    suspend fun stop(root: String): InvestigationPage {
        // Waiting with join lets the job save its stopped state before the list below is read.
        // With no running job, this only lists.
        running.remove(root)?.let { it.cancel(); it.join() }
        return list(root, 0)
    }

    /** One page of a folder's investigations, newest first. */
    fun list(root: String, page: Int): InvestigationPage {
        // Files that fail to load are left out instead of failing the whole list.
        val all = files.list(folder(root)).mapNotNull { runCatching { load(root, it.removeSuffix(".json")) }.getOrNull() }.sortedByDescending { it.createdAt }
        // A negative page counts as page 0.
        val from = page.coerceAtLeast(0) * PAGE
        // With 45 cases, page 1 gives items 21 to 40 and more is true (45 > 40); page 2 gives
        // items 41 to 45 and more is false.
        return InvestigationPage(all.drop(from).take(PAGE).map(::summary), all.size > from + PAGE)
    }

    fun get(root: String, id: String): Investigation = load(root, id)

    fun delete(root: String, id: String): InvestigationPage {
        // Loading first turns an unknown id into a 404 before anything is deleted.
        load(root, id)
        files.delete("${folder(root)}/$id.json")
        // Answers with the first page, whatever page the caller was on.
        return list(root, 0)
    }

    /** A question to the model about the case; the question and its answer join the evidence. */
    suspend fun engage(request: EngageRequest): Investigation {
        // A blank question is refused before the case is loaded or the model is asked.
        if (request.question.isBlank()) throw InvestigationException(400, "Ask a question.")
        val case = load(request.root, request.id)
        // Question and answer are saved together only after the model replies, so a failed ask
        // leaves the case unchanged.
        return add(case, EvidenceItem("question", request.question, at = now()), EvidenceItem("answer", ask(INSTRUCTIONS, context(case) + "\n\nQuestion: ${request.question}"), at = now()))
    }

    fun verdict(request: VerdictRequest): Investigation {
        // The suspect must be one the case already names, otherwise 404.
        val (case, suspect) = suspect(request.root, request.id, request.suspect)
        // A null verdict clears an earlier verdict; any other value must be confirmed or
        // ruled-out.
        if (request.verdict != null && request.verdict !in VERDICTS) throw InvestigationException(400, "A verdict is ${VERDICTS.joinToString(" or ")}.")
        // Replaces the entry for that file in the suspects map and keeps the rest.
        return save(case.copy(review = CaseReview(case.review.suspects + (request.suspect to suspect.copy(verdict = request.verdict)))))
    }

    /** The model reads the suspect file and says whether it explains the report. */
    suspend fun check(request: CheckRequest): Investigation {
        val (case, suspect) = suspect(request.root, request.id, request.suspect)
        // The suspect path is resolved against the root and normalized before it is checked.
        val file = Path.of(request.root).resolve(suspect.file).normalize()
        // Paths that normalize to outside the root, and paths that are not regular files, are
        // answered with 404.
        if (!file.startsWith(Path.of(request.root)) || !Files.isRegularFile(file)) throw InvestigationException(404, "${suspect.file} is not in the folder.")
        // Only the first 20,000 characters of the file go to the model.
        val answer = ask(INSTRUCTIONS, context(case) + "\n\nDoes ${suspect.file} explain the report? Its text:\n" + Files.readString(file).take(20_000))
        // The check answer is stored with the suspect file's path.
        return add(case, EvidenceItem("check", answer, suspect.file, now()))
    }

    fun note(request: CaseNoteRequest): Investigation {
        // A blank note is refused before the case is loaded.
        if (request.text.isBlank()) throw InvestigationException(400, "Write the note.")
        return add(load(request.root, request.id), EvidenceItem("note", request.text, at = now()))
    }

    /**
     * Appends items to the evidence in the order given and returns the saved case.
     */
    private fun add(case: Investigation, vararg items: EvidenceItem) = save(case.copy(evidence = case.evidence + items))

    /**
     * Loads the case and the named suspect together; an unknown case or file gives 404.
     */
    private fun suspect(root: String, id: String, file: String): Pair<Investigation, Suspect> =
        load(root, id).let { it to (it.review.suspects[file] ?: throw InvestigationException(404, "$file is not a suspect of this case.")) }

    /**
     * Shared opening of follow-up prompts. The root cause is "none yet" until one is found, and
     * each evidence item is cut to 2,000 characters.
     */
    private fun context(case: Investigation) = "Report:\n${case.report}\n\nCause found: ${case.analysis.rootCause?.statement ?: "none yet"}\n\nEvidence:\n" +
        case.evidence.joinToString("\n") { "${it.kind}: ${it.text.take(2_000)}" }

    /**
     * The last field counts suspects that have a verdict, whatever it is.
     */
    private fun summary(case: Investigation) =
        InvestigationSummary(case.id, case.analysis.title, case.state, case.createdAt, case.review.suspects.values.count { it.verdict != null })

    private fun tell(case: Investigation, state: String, message: String) {
        // Uses tryEmit, so a full buffer drops the update instead of blocking the caller.
        progress.tryEmit(InvestigationProgress(case.root, case.id, state, message))
    }

    /** The folder of a root's investigations under data, named by the root's hash. */
    private fun folder(root: String): String {
        // Every operation that builds a path validates the root here first.
        if (root.isBlank() || !Files.isDirectory(Path.of(root))) throw InvestigationException(400, "Name the folder to investigate.")
        // Always eight hex digits, since %08x prints a negative hash in two's complement.
        // Spellings that normalize to the same absolute path share a folder.
        return "%08x".format(Path.of(root).toAbsolutePath().normalize().toString().hashCode())
    }

    private fun load(root: String, id: String): Investigation {
        // Only ids shaped like the output of randomUUID are turned into a file path.
        if (!ID.matches(id)) throw InvestigationException(404, "There is no investigation $id.")
        // A missing or unreadable file takes read's default, null, and becomes a 404.
        return files.read("${folder(root)}/$id.json", TYPE) { null } ?: throw InvestigationException(404, "There is no investigation $id.")
    }

    /**
     * Writes the whole case and returns it, so callers can return the result of save directly.
     */
    private fun save(case: Investigation): Investigation = case.also { files.write("${folder(case.root)}/${case.id}.json", it) }

    private suspend fun git(root: String): GitCommand {
        folder(root)
        // A folder that exists but is not a git work tree gets 409.
        return GitCommand(Path.of(root)).takeIf { it.isRepository() } ?: throw InvestigationException(409, "$root is not a git repository.")
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        // PAGE is the page size for list. INSTRUCTIONS is the system text for every ask. VERDICTS
        // holds the only accepted non-null verdicts.
        const val PAGE = 20
        const val INSTRUCTIONS = "You investigate software incidents: find the code that caused what was reported. Be concrete."
        val VERDICTS = listOf("confirmed", "ruled-out")
        // Nullable, so that read's default of null type-checks.
        val TYPE = object : TypeReference<Investigation?>() {}
        // Thirty-six characters of hex digits and dashes, the length of randomUUID's string form.
        val ID = Regex("[0-9a-f-]{36}")
        // Tokens for matching file names: word characters, dots and dashes.
        val WORD = Regex("[\\w.-]+")
        // Group 1 is a path with an extension, group 2 the line number, and group 3 the rest of
        // the line as the reason; the colon after the number is optional.
        val LOCATED = Regex("([\\w./-]+\\.\\w+):(\\d+):?\\s*(.*)")
    }
}
