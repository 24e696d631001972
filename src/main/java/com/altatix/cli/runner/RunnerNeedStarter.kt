package com.altatix.cli.runner

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.demo.needs.NeedRun
import com.altatix.demo.needs.NeedStarter
import com.altatix.runner.Runner

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Runs an app's declared need as a run through the runner. A saved run
 * configuration with the same name and directory is updated rather than saved
 * twice, and a new run is started from it on every call.
 */
internal class RunnerNeedStarter(private val runner: Runner) : NeedStarter {

    override suspend fun start(need: DemoNeed, workspace: Path, ready: suspend () -> Boolean): NeedRun {
        val definition = RunConfigurationRequest(
            name = need.name,
            launch = RunLaunch(mode = "shell", command = "/bin/sh", args = need.command),
            cwd = need.cwd.ifBlank { "." },
            appUrl = need.ready.takeIf { it.startsWith("http") },
        )

        // Matches on the normalized cwd, so a blank cwd and "." find the same saved configuration.
        val existing = runner.configurations(workspace)
            .firstOrNull { it.definition.name == need.name && it.definition.cwd == definition.cwd }
        val configuration = runCatching {
            if (existing == null) runner.save(workspace, definition)
            else runner.save(workspace, definition, configId = existing.id)
        }.getOrElse { return NeedRun(null, false, "${need.name} could not be set up to run: ${it.message}") }

        val run = runCatching { runner.start(configuration.id) }
            .getOrElse { return NeedRun(null, false, "${need.name} could not start: ${it.message}") }

        // Waits up to WAIT_MS for the run to answer; null means the wait timed out.
        val outcome = withTimeoutOrNull(WAIT_MS) { awaitReady(run.id, ready) }
        return when (outcome) {
            true -> NeedRun(id = run.id, ready = true)
            false -> NeedRun(
                id = run.id, ready = false,
                detail = "${need.name} stopped before it answered at ${need.ready}. Its output is in the Run panel.",
            )
            null -> NeedRun(
                id = run.id, ready = false,
                detail = "${need.name} is running but nothing answered at ${need.ready} within 3 minutes. Its output is in the Run panel.",
            )
        }
    }

    /**
     * Returns true once [ready] answers. [ready] is checked up front and again on
     * every output chunk of the run; if the run ends first, the result is one last
     * [ready] check.
     */
    private suspend fun awaitReady(runId: String, ready: suspend () -> Boolean): Boolean = coroutineScope {
        // Only the first complete counts, so a true from the output watcher is not overwritten by
        // the final check after the run ends.
        val verdict = CompletableDeferred<Boolean>()
        val tail = launch {
            // The chunks are only a wake-up; readiness is still the caller's check.
            runner.follow(runId).collect { if (ready()) verdict.complete(true) }
        }
        val death = launch {
            // A run missing from the list has a null state, which is not in ENDED, so the wait
            // goes on.
            runner.runs.first { runs -> runs.firstOrNull { it.id == runId }?.state in ENDED }
            // A last check once the run has ended.
            verdict.complete(ready())
        }
        // Checked before any output arrives, so a need that is already answering returns at once.
        if (ready()) verdict.complete(true)
        // Both children must be cancelled before returning, or coroutineScope would keep waiting
        // on the output stream and the runs flow, which need not end on their own.
        val answer = verdict.await()
        tail.cancel()
        death.cancel()
        answer
    }

    private companion object {
        /**
         * 3 * 60 * 1000 = 180000 ms, the three minutes named in the timeout message.
         */
        const val WAIT_MS = 3 * 60 * 1000L
        val ENDED = setOf("exited", "failed", "stopped", "launch_failed")
    }
}
