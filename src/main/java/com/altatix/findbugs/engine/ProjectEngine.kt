/*
 * Runs test files through the folder's own test command and turns the outcome into saved run
 * evidence. The files must exist, and a command is chosen from the build files present. The
 * command runs through runCommand, logging under the run's history folder. The exit code decides
 * passed, failed or blocked, and a tally and failure lines are picked from the output. Every
 * outcome, blocked included, is saved to the history before it is returned.
 */
package com.altatix.findbugs.engine

import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** Runs test files of the project with the project's own test command, the way its build runs them. */
class ProjectEngine(private val runner: Runner, private val history: RunHistory, private val data: Path) {
    suspend fun run(root: Path, test: TestRef, device: String?, live: RunLive, id: String = UUID.randomUUID().toString()): RunEvidence {
        // A saved test runs as a one-file list; a draft has no file a build tool could run, so it
        // is refused.
        val files = when (test) {
            is TestRef.Project -> test.files
            is TestRef.Saved -> listOf(test.path)
            is TestRef.Draft -> throw IllegalArgumentException("A project test must be a saved file of the folder.")
        }
        // Paths resolve against the folder, and every missing one is named in the same error.
        val missing = files.filterNot { Files.exists(root.resolve(it)) }
        require(missing.isEmpty()) { "No such test file in ${root}: ${missing.joinToString()}" }
        val startedAt = System.currentTimeMillis()
        // base holds the fields every outcome shares; the files joined by spaces stand as the
        // flow.
        val base = RunEvidence(id = id, root = root.toString(), flow = files.joinToString(" "), engine = Engine.PROJECT, device = device, startedAt = startedAt)
        val command = command(root, files)
        // This result is saved without live.started being called and without a log.
        if (command == null) {
            // Said as a block, not a failure: nothing of the project's was run.
            val blocked = base.copy(status = CheckStatus.BLOCKED, endedAt = System.currentTimeMillis(),
                error = "The folder names no test command this can run (package.json test script, pytest, Maven, Gradle or a Makefile test target).")
            history.save(blocked)
            return blocked
        }
        live.started(id, "project", device)
        val log = history.folder(id).resolve("console.log")
        // runCommand's default limit of 600 seconds is the ten minutes the timeout message names.
        val ran = runCommand(runner, root, command, log, live)
        // The tally is the last line matching TALLY, trimmed of spaces and = signs, so "==== 3
        // passed in 0.2s ====" gives "3 passed in 0.2s"; failures are at most 20 distinct trimmed
        // lines matching FAILURE.
        val lines = ran.output.lines()
        val evidence = base.copy(
            status = when (ran.exitCode) {
                0 -> CheckStatus.PASSED
                // A null exit code means runCommand stopped the run at its time limit.
                null -> CheckStatus.BLOCKED
                else -> CheckStatus.FAILED
            },
            error = if (ran.exitCode == null) "The tests ran past ten minutes and were stopped." else null,
            tally = lines.lastOrNull { TALLY.containsMatchIn(it) }?.trim()?.trim('=', ' '),
            failures = lines.filter { FAILURE.containsMatchIn(it) }.map(String::trim).distinct().take(20),
            command = command,
            exitCode = ran.exitCode,
            endedAt = System.currentTimeMillis(),
            log = log.toString(),
        )
        history.save(evidence)
        return evidence
    }

    /** The folder's test command for these files, from its build files; null when it has none. */
    private fun command(root: Path, files: List<String>): String? {
        // Each file is quoted for the shell, so a path with spaces or quotes reaches the command
        // as one word.
        val quoted = files.joinToString(" ") { shell(it) }
        fun has(name: String) = Files.isRegularFile(root.resolve(name))
        // The first match wins, in the order npm, Maven, Gradle, pytest, make; package.json counts
        // only if its text contains "test" in quotes somewhere.
        return when {
            has("package.json") && Files.readString(root.resolve("package.json")).contains("\"test\"") -> "npm test -- $quoted"
            // Maven and Gradle get class names, the last path part without its extension, so
            // "src/test/FooTest.kt" gives FooTest; Maven joins them with commas into one -Dtest.
            has("pom.xml") -> "mvn -q test -Dtest=" + shell(files.joinToString(",") { it.substringAfterLast('/').substringBeforeLast('.') })
            has("gradlew") -> "./gradlew test " + files.joinToString(" ") { "--tests " + shell(it.substringAfterLast('/').substringBeforeLast('.')) }
            // pytest is chosen only when every file ends in .py, and it needs no build file.
            files.all { it.endsWith(".py") } -> "python3 -m pytest $quoted"
            // A Makefile counts only when a line starts exactly with "test:".
            has("Makefile") && Files.readAllLines(root.resolve("Makefile")).any { it.startsWith("test:") } -> "make test TESTS=$quoted"
            else -> null
        }
    }

    private companion object {
        /**
         * Matches counts such as "3 passed" or "2 failing", and "Tests run: 5".
         */
        val TALLY = Regex("\\b\\d+ (passed|failed|passing|failing)\\b|Tests run: \\d+")
        /**
         * Matches lines starting with FAILED, FAIL or "not ok", lines starting with a cross mark
         * after optional spaces, and any line naming AssertionError.
         */
        val FAILURE = Regex("^(FAILED |FAIL |not ok |\\s*✗|\\s*✕)|\\bAssertionError\\b")
    }
}
