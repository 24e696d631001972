package com.altatix.cli.findbugs

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.runner.DefaultRunner
import java.net.HttpURLConnection
import java.nio.file.Path

class FindBugsCommand {
    /**
     * Splits the `--check` value into distinct, trimmed check ids.
     *
     * Each id must already be a line on the current hunt's plan. With no plan,
     * or an id the plan has no line for, the command fails with a 404 instead
     * of making up a line.
     */
    private fun named(check: String?, plan: Hunt?): List<String> {
        // For example, " a, b,,a " gives [a, b].
        val ids = check.orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        // With no plan every id counts as unknown. An empty or blank `--check` gives no ids and
        // passes even without a plan.
        val unknown = ids.filter { plan?.check(it) == null }
        if (unknown.isNotEmpty()) {
            throw FindBugsException(
                HttpURLConnection.HTTP_NOT_FOUND,
                if (plan == null || plan.plan.isEmpty()) {
                    "There is no plan yet, so `--check ${ids.joinToString(",")}` names no line. " +
                        "Record the plan with `plan` first."
                } else {
                    "The plan has no line ${unknown.joinToString(", ")}. " +
                        "Its lines are ${plan.plan.joinToString(", ") { "${it.check} · ${it.flow}" }}."
                },
            )
        }
        return ids
    }

    /**
     * Files the run into the hunt book against the lines it ran, with the level of the
     * first line the plan knows. The entry is added even when no line is on the plan.
     */
    private suspend fun record(root: Path, run: RunEvidence, lines: List<String>, stamp: String) {
        val hunts = HuntBook(data())
        val plan = hunts.current(root)
        // Falls back to the run's engine level, or MAESTRO's when the run has no engine.
        val level = lines.firstNotNullOfOrNull { plan?.check(it)?.level }
            ?: (run.engine ?: Engine.MAESTRO).level
        hunts.add(
            root,
            HuntEntry.Ran(
                check = lines.firstOrNull(),
                checks = if (lines.size > 1) lines else emptyList(),
                // Only link the run when the shared history still knows it.
                run = run.id?.takeIf { RunHistory(data()).find(it) != null },
                level = level,
                flow = run.flow,
                engine = run.engine,
                status = run.status,
                error = run.error,
                failures = run.failures,
                source = "agent",
                startedAt = run.startedAt,
                ts = stamp,
            ),
        )
    }

    /**
     * Runs a project's tests on their own with a fresh runner, which a shutdown hook
     * stops if the process exits mid-run.
     */
    private suspend fun projectAlone(root: Path, test: TestRef): RunEvidence {
        val runner = DefaultRunner()
        val runtime = Runtime.getRuntime()
        val stop = Thread({ close(runner) }, "find-bugs-stop-tests")
        // The hook is registered before the engine starts, so an exit during the run still closes
        // the runner.
        runtime.addShutdownHook(stop)
        try {
            val engine = ProjectEngine(runner, RunHistory(data()), data())
            return engine.run(root, test, null, Quiet)
        } finally {
            try {
                // The nested finally removes the hook even when shutdown throws.
                runner.shutdown()
            } finally {
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down, so a failure there is swallowed rather than replacing the run's result or
                // exception.
                runCatching { runtime.removeShutdownHook(stop) }
            }
        }
    }

    private companion object
}
