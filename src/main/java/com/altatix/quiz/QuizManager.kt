/*
 * Builds, stores and marks quizzes about the open folder. make gathers candidate questions with
 * their keys from the index outlines and from settled incidents, keeps a random subset, and asks
 * the AI model to explain each answer. keep writes a KeptQuiz as JSON under quizzes/ and load
 * reads it back by id. prepare runs make in a coroutine and parks the result under a key of its
 * settings, which the next matching start takes once instead of building anew, while progress
 * reports each step. One lock guards the parked quiz, the running job and answer's read, check and
 * write.
 */
package com.altatix.quiz

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.response.SymbolResponse
import com.altatix.http.HttpError
import com.altatix.quiz.incident.IncidentSource
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * Quizzes about the open folder. The right answers come from the index (where a declaration is,
 * on which line, in which order) and from the incidents the investigator settled; the AI writes
 * the explanation of each answer. A quiz prepared in the background is taken by the next start
 * of the same scope.
 */
class QuizManager(
    dir: Path,
    private val workspace: WorkspaceManager,
    private val models: () -> AiModels,
    private val incidents: IncidentSource,
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(dir)
    /**
     * Guards prepared and preparing, and makes answer's load, check and keep one step.
     */
    private val lock = Any()
    private val progress = MutableStateFlow(QuizProgress("idle"))
    /**
     * The job launched by prepare; a newer prepare or stopPreparing cancels it.
     */
    private var preparing: Job? = null
    /**
     * A quiz made in the background, paired with the key of the settings it was made for; it is
     * handed out at most once.
     */
    private var prepared: Pair<String, KeptQuiz>? = null

    val live: StateFlow<QuizProgress> get() = progress

    suspend fun start(path: String, folder: Boolean, length: Int, seed: Long?, topics: List<String>, tracks: List<String>): Quiz {
        val wanted = key(path, folder, length, topics, tracks)
        // Taken and cleared under the lock, so only one of two concurrent starts can get the
        // prepared quiz.
        val ready = synchronized(lock) { prepared?.takeIf { it.first == wanted }?.second?.also { prepared = null } }
        // Without a matching prepared quiz one is made now, reporting no progress; either way it
        // is written before it is returned.
        return keep(ready ?: make(path, folder, length, seed, topics, tracks) { _, _ -> })
    }

    /** Prepares a quiz in the background, replacing one being prepared; the live socket follows it. */
    fun prepare(path: String, folder: Boolean, length: Int, tracks: List<String>, topics: List<String>): QuizProgress = synchronized(lock) {
        // Only one preparation runs at a time: the older job is cancelled before the new one is
        // launched.
        preparing?.cancel()
        progress.value = QuizProgress("preparing", path)
        preparing = scope.launch {
            try {
                // done counts explanations finished: it is 0 while the first is written and n-1
                // while the last is.
                val kept = make(path, folder, length, null, topics, tracks) { done, total -> progress.value = QuizProgress("preparing", path, done, total) }
                // Parked under the same key start computes, so a start with the same path, folder,
                // length, topics and tracks picks it up.
                synchronized(lock) { prepared = key(path, folder, length, topics, tracks) to kept }
                progress.value = QuizProgress("ready", path, kept.quiz.questions.size, kept.quiz.questions.size)
            } catch (e: Exception) {
                // Cancellation is rethrown, so a replaced or stopped job does not report failed
                // over the newer status.
                if (e is CancellationException) throw e
                progress.value = QuizProgress("failed", path, error = e.message ?: e.javaClass.simpleName)
            }
        }
        // Returns "preparing" with no counts; the launched job updates the status later.
        progress.value
    }

    fun stopPreparing(): QuizProgress = synchronized(lock) {
        // Only a running job is stopped and marked stopped; otherwise the status comes back
        // unchanged.
        if (preparing?.isActive == true) {
            preparing?.cancel()
            progress.value = progress.value.copy(status = "stopped")
        }
        progress.value
    }

    /** The same questions again, shuffled, with no answers; null for an unknown quiz. */
    fun retake(id: String): Quiz? {
        val old = load(id) ?: return null
        // A new id and creation time make the retake a separate quiz; question ids stay the same,
        // so the copied keys and explanations still apply.
        val quiz = old.quiz.copy(id = UUID.randomUUID().toString(), createdAt = Instant.now().toString(), questions = old.quiz.questions.shuffled(), given = emptyList(), finishedAt = null)
        return keep(old.copy(quiz = quiz))
    }

    fun answer(quizId: String, questionId: String, answer: Answer): AnswerResult = synchronized(lock) {
        // Checks run in order: unknown quiz or question gives 404, an already answered question
        // gives 409, before any key is read.
        val kept = load(quizId) ?: throw HttpError(404, "There is no quiz $quizId.")
        val question = kept.quiz.questions.firstOrNull { it.id == questionId } ?: throw HttpError(404, "The quiz has no question $questionId.")
        if (kept.quiz.given.any { it.questionId == questionId }) throw HttpError(409, "That question is answered already.")
        // make builds keys and questions from the same chosen pairs, so each question id has a
        // key.
        val key = kept.keys.getValue(questionId)
        // order compares whole lists, so [2, 0, 1] is right only against [2, 0, 1]; a code answer
        // is trimmed but compared case-sensitively; an answer without the field the kind needs is
        // wrong.
        val correct = when (question.kind) {
            "choice" -> answer.choice == key.choice
            "line" -> answer.line == key.line
            "order" -> answer.order == key.order
            else -> answer.code?.trim().equals(key.code, ignoreCase = false)
        }
        val given = kept.quiz.given + Given(questionId, answer, correct)
        // The last answer finishes the quiz and stamps finishedAt; before that it stays null.
        val finished = given.size == kept.quiz.questions.size
        val quiz = kept.quiz.copy(given = given, finishedAt = if (finished) Instant.now().toString() else null)
        // Written while the lock is still held, so a second answer to the same question sees this
        // one and gets 409.
        keep(kept.copy(quiz = quiz))
        // A question without an explanation gets an empty string.
        AnswerResult(correct, key, kept.explanations[questionId].orEmpty(), quiz.score, given.size, quiz.questions.size, finished)
    }

    /**
     * A null or blank scope lists every kept quiz; the list is sorted on createdAt as text,
     * descending.
     */
    fun results(scope: String?): List<QuizResult> = inScope(scope).map {
        QuizResult(it.quiz.id, it.quiz.path, it.quiz.score, it.quiz.given.size, it.quiz.questions.size, it.quiz.createdAt, it.quiz.finishedAt)
    }.sortedByDescending { it.createdAt }

    fun quiz(id: String): Quiz = load(id)?.quiz ?: throw HttpError(404, "There is no quiz $id.")

    /**
     * Counts every given answer in scope together: one quiz with 3 of 5 right and one with 1 of 2
     * make 4 of 7, which is 57 percent.
     */
    fun score(scope: String): Score = inScope(scope).flatMap { it.quiz.given }.let { given -> Score(given.count { it.correct }, given.size) }

    fun stats(scope: String): QuizStats {
        val kept = inScope(scope)
        // Each given answer is paired with its question to group by kind and track; answer only
        // stores answers to questions of the quiz, so first finds one.
        val given = kept.flatMap { quiz -> quiz.quiz.given.map { g -> quiz.quiz.questions.first { it.id == g.questionId } to g } }
        val score = { g: List<Pair<Question, Given>> -> Score(g.count { it.second.correct }, g.size) }
        return QuizStats(kept.size, kept.count { it.quiz.finishedAt != null }, score(given),
            given.groupBy { it.first.kind }.mapValues { score(it.value) }, given.groupBy { it.first.track }.mapValues { score(it.value) })
    }

    /** The files under a folder, or the declarations of a file, that a quiz may be narrowed to. */
    suspend fun topics(path: String, folder: Boolean): List<QuizTopic> =
        if (folder) filesUnder(path).map { QuizTopic(it, it, workspace.outline(it).size) }.filter { it.declarations > 0 }
        else workspace.outline(path).map { QuizTopic(it.name, path, 1) }

    private suspend fun make(
        path: String, folder: Boolean, length: Int, seed: Long?, topics: List<String>, tracks: List<String>,
        onProgress: (Int, Int) -> Unit,
    ): KeptQuiz {
        // An open folder is needed, since incidents are looked up by its root.
        val root = workspace.root ?: throw HttpError(409, "Open a folder first.")
        // The length must be 1 to 50; otherwise 400 is thrown before any work is done.
        if (length !in 1..MAX_LENGTH) throw HttpError(400, "A quiz has 1 to $MAX_LENGTH questions.")
        // A given seed fixes the shuffles and picks for the same index and incidents; question ids
        // still differ, as they come from random UUIDs.
        val random = Random(seed ?: System.nanoTime())
        val paths = if (folder) filesUnder(path) else listOf(path)
        // Topics narrow by file in folder mode and by declaration name in file mode, matching what
        // topics offers; an empty list keeps everything.
        val symbols = paths.flatMap { workspace.outline(it) }.filter { topics.isEmpty() || (if (folder) it.file else it.name) in topics }
        val drafts = mutableListOf<Pair<Question, Key>>()
        // An empty track list means both tracks, code and incidents.
        val wantCode = tracks.isEmpty() || "code" in tracks
        if (tracks.isEmpty() || "incidents" in tracks) {
            // Only incidents in one of the quiz's files become questions.
            incidents.confirmed(root.toString()).filter { it.file in paths }.forEach { drafts += incident(it.file, it.symptom, it.rootCause, it.line) }
        }
        // After shuffling, symbols take the three kinds in turn by position: 0 choice, 1 line, 2
        // code, 3 choice again. A choice question that has no other file to offer yields null and
        // is skipped.
        if (wantCode) symbols.shuffled(random).forEachIndexed { i, symbol -> drafts += question(i % 3, symbol, paths, random) ?: return@forEachIndexed }
        // One ordering question per file with at least three distinctly named declarations.
        if (wantCode) paths.forEach { file -> order(file, workspace.outline(file), random)?.let { drafts += it } }
        if (drafts.isEmpty()) throw HttpError(422, "There is nothing to ask about there.")
        // Drafts are all made first and only length of them kept, so fewer drafts than length give
        // a shorter quiz.
        val chosen = drafts.shuffled(random).take(length)
        // One model call per chosen question, in order; at most 4000 characters of code go with
        // it, and a failed call fails the whole make.
        val explanations = chosen.mapIndexed { i, (question, key) ->
            onProgress(i, chosen.size)
            question.id to models().ask(EXPLAIN_ROLE, "Question: ${question.prompt}\nThe answer: ${key.fact}\n\n${question.code.orEmpty().take(4000)}").text
        }.toMap()
        // Quiz ids are random UUIDs, 36 hex digits and dashes, the form load's ID pattern accepts.
        val quiz = Quiz(UUID.randomUUID().toString(), path, folder, Instant.now().toString(), chosen.map { it.first })
        return KeptQuiz(quiz, chosen.associate { it.first.id to it.second }, explanations)
    }

    // Where a declaration is (choice), where it begins (line) and what is declared at a line (code), in turn.
    private suspend fun question(kind: Int, s: SymbolResponse, paths: List<String>, random: Random): Pair<Question, Key>? {
        val id = UUID.randomUUID().toString()
        return when (kind) {
            0 -> {
                // Up to three other files of the quiz serve as wrong choices; a one-file quiz has
                // none, so this kind is skipped for it.
                val others = paths.filter { it != s.file }.shuffled(random).take(3)
                if (others.isEmpty()) return null
                // The key records where the right file landed after the shuffle: with choices [b,
                // a, c, d] and file a, the key is choice 1.
                val choices = (others + s.file).shuffled(random)
                Question(id, "choice", "code", s.file, "Which file declares the ${s.kind} `${s.name}`?", choices = choices) to
                    Key(choice = choices.indexOf(s.file), fact = "`${s.name}` is declared in ${s.file}.")
            }
            1 -> Question(id, "line", "code", s.file, "On which line does the ${s.kind} `${s.name}` begin?", s.file, source(s.file), 1) to
                Key(line = s.startLine, fact = "`${s.name}` begins on line ${s.startLine} of ${s.file}.")
            else -> Question(id, "code", "code", s.file, "What is the name of the ${s.kind} declared on line ${s.startLine} of ${s.file}?", s.file) to
                Key(code = s.name, fact = "Line ${s.startLine} of ${s.file} declares `${s.name}`.")
        }
    }

    private suspend fun order(file: String, outline: List<SymbolResponse>, random: Random): Pair<Question, Key>? {
        // Names are made distinct first, so each name's indexOf points at one entry.
        val picked = outline.distinctBy { it.name }.shuffled(random).take(4)
        if (picked.size < 3) return null
        val names = picked.map { it.name }
        // The key lists choice indices by startLine: names [c, a, b] with a on 3, b on 10 and c on
        // 20 give [1, 2, 0].
        val right = picked.sortedBy { it.startLine }.map { names.indexOf(it.name) }
        return Question(UUID.randomUUID().toString(), "order", "code", file, "Put these declarations of $file in the order they appear.", file, choices = names) to
            Key(order = right, fact = "From the top: ${right.joinToString { names[it] }}.")
    }

    /**
     * A settled incident becomes a line question on the incidents track; its key is the line where
     * the cause was found, and the fact repeats the cause.
     */
    private suspend fun incident(file: String, symptom: String, cause: String, line: Int): Pair<Question, Key> =
        Question(UUID.randomUUID().toString(), "line", "incidents", file, "Someone saw: $symptom\nOn which line of $file was the cause found?", file, source(file), 1) to
            Key(line = line, fact = "Line $line: $cause")

    /**
     * The shown code holds at most the first 400 lines of the file.
     */
    private suspend fun source(file: String) = workspace.file(file).decodeToString().lines().take(MAX_LINES).joinToString("\n")

    private suspend fun filesUnder(path: String): List<String> {
        // "", "." and "/" all mean the whole tree; "src/" and "/src" both become the prefix
        // "src/", which keeps src2/x out.
        val prefix = path.trim('/').let { if (it.isEmpty() || it == ".") "" else "$it/" }
        return workspace.tree().files.filter { it.startsWith(prefix) }
    }

    /**
     * Each write replaces the whole file for that quiz id, keys and explanations included.
     */
    private fun keep(kept: KeptQuiz): Quiz = kept.quiz.also { files.write("quizzes/${it.id}.json", kept) }

    /**
     * An id outside the 36-character pattern gives null without reading any file.
     */
    private fun load(id: String): KeptQuiz? =
        if (!id.matches(ID)) null else files.read("quizzes/$id.json", object : TypeReference<KeptQuiz?>() {}) { null }

    /**
     * A scope matches its own path and anything under it: scope src matches src and src/a.kt but
     * not srcs/b.kt.
     */
    private fun inScope(scope: String?): List<KeptQuiz> = files.list("quizzes").mapNotNull { load(it.removeSuffix(".json")) }
        .filter { scope.isNullOrBlank() || it.quiz.path == scope || it.quiz.path.startsWith(scope.trimEnd('/') + "/") }

    private companion object {
        const val MAX_LENGTH = 50
        const val MAX_LINES = 400
        val ID = Regex("[0-9a-f-]{36}")
        const val EXPLAIN_ROLE = "You explain quiz answers about a code base to a learner. Say in two or three sentences why the given answer is right, pointing at the code."

        /**
         * The seed is not part of the key, and topics and tracks are sorted, so tracks [b, a] and
         * [a, b] prepare and start the same quiz.
         */
        fun key(path: String, folder: Boolean, length: Int, topics: List<String>, tracks: List<String>) =
            listOf(path, folder, length, topics.sorted(), tracks.sorted()).toString()
    }
}
