/*
 * Stores all gym state in one JSON file and serves problems, reps and runs from it. Reads go
 * straight to the file. Every change goes through update, which holds the mutex across read,
 * change and write, then bumps revisions so watchers know to reload. Coaching asks the current AI
 * model with the rep's brief and saves the reply as new turns. Runs write the learner's code into
 * a temporary folder and start one process per case under a time limit.
 */
package com.altatix.codegym

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.http.HttpError
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.type.TypeReference

/**
 * The code gym: problems with examples and hidden tests, reps at them with an AI coach, and the
 * learner's code run with the machine's own python3, node or java. Programs read standard input
 * and print the answer; output is compared with trailing spaces trimmed.
 */
class GymManager(dir: Path, private val models: () -> AiModels) {
    private val files = JsonFiles(dir)
    private val mutex = Mutex()
    /**
     * Incremented once per successful update, after the file is written.
     */
    private val revision = MutableStateFlow(0L)

    /** Grows with each change the gym keeps. */
    val revisions: StateFlow<Long> = revision

    /**
     * Lists only languages whose command is an executable on PATH, with stats over the last 90
     * days.
     */
    fun overview(): GymOverview = state().let { s ->
        GymOverview(LANGUAGES.keys.filter { onPath(LANGUAGES.getValue(it).command[0]) }, s.workout, s.reps.filter { it.status == "open" }, summaries(s), stats(s, 90))
    }

    /** Today's workout: up to three problems, the ones practised least first. */
    suspend fun workout(): Workout = update { s ->
        val picked = summaries(s).sortedWith(compareBy({ it.solved }, { it.reps })).take(WORKOUT_SIZE)
        val workout = Workout(LocalDate.now(ZoneOffset.UTC).toString(), picked)
        s.copy(workout = workout) to workout
    }

    /**
     * Finished reps, newest first, since the ISO timestamps sort as text. A negative limit gives
     * an empty list.
     */
    fun history(limit: Int): List<Rep> = state().reps.filter { it.status != "open" }.sortedByDescending { it.finishedAt }.take(limit.coerceAtLeast(0))

    fun stats(days: Int): GymStats = stats(state(), days)

    suspend fun start(request: NewRepRequest): Rep {
        // Uses the given problem, else the first unsolved one in today's workout, building a
        // workout if there is none, else the first problem at all.
        val id = request.problemId ?: state().let { s -> (s.workout ?: workout()).problems.firstOrNull { !it.solved }?.id ?: s.problems.firstOrNull()?.id }
        ?: throw HttpError(404, "There are no problems; paste one first.")
        return begin(id, request.language)
    }

    fun rep(id: String): Rep = find(state(), id)

    /** The coach answers the learner's reasoning, without giving the solution away. */
    suspend fun think(id: String, request: ThinkRequest): Rep {
        if (request.text.isBlank()) throw HttpError(400, "Say what you are thinking.")
        // open throws 409 once the rep is solved or given up, so a finished rep takes no more
        // coaching or runs.
        val rep = open(id)
        val reply = models().ask(COACH_ROLE, brief(rep) + "\nThe learner thinks: ${request.text}").text
        // One model call adds two turns: the learner's text, then the coach's reply.
        return save(rep.copy(talk = rep.talk + Turn("learner", request.text) + Turn("coach", reply)))
    }

    suspend fun hint(id: String): Rep {
        val rep = open(id)
        // Hints are numbered from the count already given, so the third call asks for hint 3.
        val hint = models().ask(COACH_ROLE, brief(rep) + "\nGive hint number ${rep.hints + 1}: one small step, no code.").text
        return save(rep.copy(hints = rep.hints + 1, talk = rep.talk + Turn("hint", hint)))
    }

    /** The coach reads the code and says what looks wrong; nothing is run. */
    suspend fun check(id: String, code: String): Feedback {
        val rep = open(id)
        // The code is saved before the model is asked, so it is kept even if the call fails.
        save(rep.copy(code = code))
        return Feedback(models().ask(COACH_ROLE, brief(rep) + "\nReview this ${rep.language} code; point at mistakes, do not rewrite it:\n$code").text)
    }

    /** Runs the code on the problem's tests. */
    suspend fun tests(id: String, code: String): RunReport {
        val rep = open(id)
        save(rep.copy(code = code))
        // Only the hidden tests run here; examples are run by runExamples.
        return run(rep.language, code, problem(rep.problemId).tests)
    }

    /** Runs examples and tests; all passing solves the rep. Each submission is kept. */
    suspend fun submit(id: String, request: SubmitRequest): RunReport {
        val rep = open(id)
        val language = request.language ?: rep.language
        val problem = problem(rep.problemId)
        // Runs examples and tests together. A problem with no cases gives 0 of 0, which counts as
        // solved.
        val report = run(language, request.code, problem.examples + problem.tests)
        val solved = report.passed == report.total
        update { s ->
            val submission = Submission(UUID.randomUUID().toString(), rep.id, rep.problemId, language, request.code, report.passed, report.total, Instant.now().toString())
            // A failing submission leaves the rep open with no finishedAt. A passing one closes it
            // at the submission's time.
            val done = rep.copy(code = request.code, language = language, status = if (solved) "solved" else "open", finishedAt = if (solved) submission.at else null)
            s.copy(reps = s.reps.map { if (it.id == id) done else it }, submissions = s.submissions + submission) to Unit
        }
        return report
    }

    /** Ends the rep; the coach explains a way to solve it. */
    suspend fun giveUp(id: String): Rep {
        val rep = open(id)
        val answer = models().ask(COACH_ROLE, brief(rep) + "\nThe learner gave up. Explain one way to solve it, step by step.").text
        return save(rep.copy(status = "gave-up", finishedAt = Instant.now().toString(), talk = rep.talk + Turn("solution", answer)))
    }

    suspend fun runExamples(id: String, request: RunRequest): RunReport {
        val rep = open(id)
        val language = request.language ?: rep.language
        save(rep.copy(code = request.code, language = language))
        // Custom input runs as a single case with no expected output, so it passes whenever the
        // program exits cleanly in time.
        val cases = request.input?.let { listOf(Example(it, "")) } ?: problem(rep.problemId).examples
        return run(language, request.code, cases, expected = request.input == null)
    }

    fun problems(): List<ProblemSummary> = summaries(state())

    suspend fun paste(request: PasteRequest): Problem {
        val text = request.text.trim()
        if (text.isEmpty()) throw HttpError(400, "Paste the problem's text.")
        // With no examples given, they are parsed from the statement.
        val examples = request.examples.ifEmpty { examplesIn(text) }
        // The title defaults to the first line of the text, cut to 80 characters.
        val title = request.title?.takeIf { it.isNotBlank() } ?: text.lineSequence().first().take(80)
        val problem = Problem(UUID.randomUUID().toString(), title, text, examples, request.tests, true, Instant.now().toString())
        return update { s -> s.copy(problems = s.problems + problem) to problem }
    }

    fun problem(id: String): Problem = state().problems.firstOrNull { it.id == id } ?: throw HttpError(404, "There is no problem $id.")

    suspend fun deleteProblem(id: String) = update { s ->
        problem(id)
        s.copy(problems = s.problems.filter { it.id != id }) to Unit
    }

    suspend fun startProblem(id: String): Rep = begin(id, "python")

    suspend fun editExamples(id: String, request: SamplesRequest): Problem = update { s ->
        val edited = problem(id).copy(examples = request.examples)
        s.copy(problems = s.problems.map { if (it.id == id) edited else it }) to edited
    }

    fun problemTests(id: String): List<Example> = problem(id).tests

    /**
     * problem(id) runs first so that an unknown id is a 404 rather than an empty list.
     */
    fun submissions(id: String): List<Submission> = problem(id).let { state().submissions.filter { it.problemId == id }.sortedByDescending { it.at } }

    private suspend fun begin(problemId: String, language: String): Rep {
        // Checks the language before the problem, so an unsupported language is a 400 even for an
        // unknown id.
        language(language)
        val p = problem(problemId)
        val rep = Rep(UUID.randomUUID().toString(), p.id, p.title, p.statement, p.examples, language, Instant.now().toString())
        return update { s -> s.copy(reps = s.reps + rep) to rep }
    }

    private fun language(name: String) = LANGUAGES[name] ?: throw HttpError(400, "The gym runs ${LANGUAGES.keys.joinToString()}, not $name.")

    private fun open(id: String): Rep = find(state(), id).also { if (it.status != "open") throw HttpError(409, "This rep is over.") }

    private fun find(s: GymState, id: String) = s.reps.firstOrNull { it.id == id } ?: throw HttpError(404, "There is no rep $id.")

    private suspend fun save(rep: Rep): Rep = update { s -> s.copy(reps = s.reps.map { if (it.id == rep.id) rep else it }) to rep }

    private fun brief(rep: Rep) = "Problem: ${rep.title}\n${rep.statement}\nLanguage: ${rep.language}\nTheir code so far:\n${rep.code}\n"

    /** Runs [code] once per case in a fresh folder, each stopped after a few seconds. */
    private suspend fun run(language: String, code: String, cases: List<Example>, expected: Boolean = true): RunReport {
        val lang = language(language)
        if (code.isBlank()) throw HttpError(400, "Write some code first.")
        // Each run gets a fresh temporary folder, removed in finally even when a case throws.
        val dir = Files.createTempDirectory("wtfcode-gym")
        try {
            Files.writeString(dir.resolve(lang.file), code)
            val results = cases.map { case ->
                val ran = runProgram(lang.command, dir, case.input, RUN_MILLIS)
                val error = when {
                    ran.timedOut -> "Stopped after ${RUN_MILLIS / 1000} s."
                    // Keeps the last 2000 characters of stderr, or reports the exit code when
                    // stderr is empty.
                    ran.exit != 0 -> ran.err.trim().takeLast(2000).ifEmpty { "Exit code ${ran.exit}." }
                    else -> null
                }
                // A case with an error never passes. Without expected output, a clean exit is
                // enough.
                val passed = error == null && (!expected || same(ran.out, case.output))
                CaseResult(case.input, case.output.takeIf { expected }, ran.out, passed, error, ran.millis)
            }
            return RunReport(results.count { it.passed }, results.size, results)
        } finally {
            dir.toFile().deleteRecursively()
        }
    }

    /**
     * The fallback state holds only the starter problems. It is written to the file by the first
     * update.
     */
    private fun state(): GymState = files.read(FILE, object : TypeReference<GymState>() {}) { GymState(problems = STARTERS) }

    /**
     * The mutex covers read, change and write. If the change throws, nothing is written and the
     * revision stays put.
     */
    private suspend fun <T> update(change: (GymState) -> Pair<GymState, T>): T = mutex.withLock {
        val (next, result) = change(state())
        files.write(FILE, next)
        revision.value++
        result
    }

    private fun summaries(s: GymState) = s.problems.map { p ->
        val reps = s.reps.filter { it.problemId == p.id }
        ProblemSummary(p.id, p.title, p.pasted, reps.any { it.status == "solved" }, reps.size)
    }

    private fun stats(s: GymState, days: Int): GymStats {
        // since is compared as text against startedAt and submission times, all written by
        // Instant.toString.
        val since = Instant.now().minusSeconds(days * 86_400L).toString()
        val reps = s.reps.filter { it.startedAt >= since }
        // The first ten characters of an ISO timestamp are its UTC date.
        val perDay = reps.groupingBy { it.startedAt.take(10) }.eachCount().toSortedMap()
        // Days in a row, up to today, with at least one rep.
        var streak = 0
        var day = LocalDate.now(ZoneOffset.UTC)
        // Counts back from today while a day has reps. Reps today and yesterday but not the day
        // before give 2, and none today gives 0.
        while (perDay.containsKey(day.toString())) { streak++; day = day.minusDays(1) }
        return GymStats(days, reps.size, reps.count { it.status == "solved" }, reps.count { it.status == "gave-up" },
            s.submissions.count { it.at >= since }, perDay, streak)
    }

    private class Language(val file: String, val command: List<String>)

    private companion object {
        const val FILE = "gym.json"
        const val WORKOUT_SIZE = 3
        const val RUN_MILLIS = 10_000L
        const val COACH_ROLE = "You coach someone practising coding problems. Be brief and Socratic: guide, do not hand over the answer unless asked to explain after giving up."

        val LANGUAGES = mapOf(
            "python" to Language("main.py", listOf("python3", "main.py")),
            "javascript" to Language("main.js", listOf("node", "main.js")),
            // A single source file runs without a separate compile step.
            "java" to Language("Main.java", listOf("java", "Main.java")),
        )

        /**
         * Starters have fixed ids and a fixed createdAt, so they are the same in every fresh
         * state.
         */
        val STARTERS = listOf(
            starter("sum", "Sum of numbers", "Read whole numbers separated by spaces on one line; print their sum.",
                listOf("1 2 3" to "6", "10 -4" to "6"), listOf("5" to "5", "0 0 0" to "0", "100 200 300 400" to "1000")),
            starter("reverse-words", "Reverse the words", "Read one line; print its words in reverse order, separated by single spaces.",
                listOf("hello world" to "world hello"), listOf("a b c" to "c b a", "one" to "one", "  x   y " to "y x")),
            starter("fizzbuzz", "FizzBuzz", "Read n; print 1..n, one per line, but Fizz for multiples of 3, Buzz of 5, FizzBuzz of both.",
                listOf("5" to "1\n2\nFizz\n4\nBuzz"), listOf("1" to "1", "15" to (1..15).joinToString("\n") { fizz(it) })),
        )

        fun fizz(i: Int) = when { i % 15 == 0 -> "FizzBuzz"; i % 3 == 0 -> "Fizz"; i % 5 == 0 -> "Buzz"; else -> "$i" }

        fun starter(id: String, title: String, statement: String, examples: List<Pair<String, String>>, tests: List<Pair<String, String>>) =
            Problem(id, title, statement, examples.map { Example(it.first, it.second) }, tests.map { Example(it.first, it.second) }, false, "2026-01-01T00:00:00Z")

        /**
         * Compares line by line after trimming trailing spaces and dropping empty lines at the
         * end. Output 6 with a newline equals 6, but leading spaces still count.
         */
        fun same(actual: String, expected: String) = actual.lines().map { it.trimEnd() }.dropLastWhile { it.isEmpty() } ==
            expected.lines().map { it.trimEnd() }.dropLastWhile { it.isEmpty() }

        /** Input:/Output: pairs of a pasted statement, each value up to the next label or blank line. */
        fun examplesIn(text: String): List<Example> =
            Regex("(?is)input:?\\s*\\n?(.*?)\\n\\s*output:?\\s*\\n?(.*?)(?=\\n\\s*\\n|\\n\\s*(?:input|explanation|example)|$)")
                .findAll(text).map { Example(it.groupValues[1].trim(), it.groupValues[2].trim()) }.toList()

        /**
         * True when some PATH entry holds an executable file with exactly that name. An unset PATH
         * gives false.
         */
        fun onPath(command: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { Files.isExecutable(Path.of(it, command)) }
    }
}
