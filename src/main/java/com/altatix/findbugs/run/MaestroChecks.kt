/*
 * Runs a Maestro flow, saved in the folder or drafted as YAML, through the Maestro CLI and keeps
 * the verdict in the run history. run creates the run folder first, writes any draft into it,
 * builds one shell command and turns the exit code and printed step lines into a RunEvidence that
 * is always saved, even when Maestro is missing. runWhereItBelongs reads the flow's header first
 * and picks browser or device from it before calling run. header is shared with other code to read
 * keys such as url and appId.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.runCommand
import com.altatix.findbugs.engine.shell
import com.altatix.findbugs.step.FlowStep
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.listDirectoryEntries

/** Runs Maestro flows with the Maestro CLI: a flow with a url in a browser, a flow with an appId on a device. */
class MaestroChecks(private val runner: Runner, private val data: Path, private val distribution: () -> Path?) {
    /**
     * A history of its own over the same data folder, so runs saved here show in every RunHistory
     * built on that path.
     */
    private val history = RunHistory(data)

    /** Runs the flow on [device], or in the browser when no device is named. */
    suspend fun run(root: Path, flow: MaestroFlow, device: String?, id: String = UUID.randomUUID().toString()): RunEvidence {
        // folder rejects an id that is not a run id, so such a call fails before anything is
        // written.
        val dir = Files.createDirectories(history.folder(id))
        val file = when (flow) {
            is MaestroFlow.File -> root.resolve(flow.path).also { require(Files.isRegularFile(it)) { "No flow at ${flow.path}." } }
            is MaestroFlow.Draft -> Files.writeString(dir.resolve("flow.yaml"), flow.yaml)
        }
        // page is the flow's url header, or null for a device flow.
        val base = RunEvidence(id = id, root = root.toString(), flow = named(flow), engine = Engine.MAESTRO,
            device = device, startedAt = System.currentTimeMillis(), page = header(Files.readString(file), "url"))
        // Read on each run, so Maestro installed since the app started counts.
        val distribution = distribution()
        if (distribution == null) {
            // A blocked run is still saved, with its end time, so the history shows why nothing
            // ran.
            return kept(base.copy(status = CheckStatus.BLOCKED, error = "Maestro is not installed: run `install maestro` first."))
        }
        // Each value is passed through shell and the parts are joined with spaces; the device flag
        // is left out entirely when no device is named, which runs the flow in the browser.
        val command = listOfNotNull(shell(distribution.toString()), "test", device?.let { "--device " + shell(it) },
            "--test-output-dir", shell(dir.toString()), shell(file.toString())).joinToString(" ")
        val log = dir.resolve("console.log")
        val ran = runCommand(runner, root, command, log, null)
        // Only output lines that match STEP after trimming become steps, in the order Maestro
        // printed them.
        val steps = ran.output.lines().mapNotNull { STEP.find(it.trim()) }.map { FlowStep(it.groupValues[1], it.groupValues[2]) }
        // Exit code 0 passes and 1 fails; any other code is a run that could not start.
        val status = when (ran.exitCode) {
            0 -> CheckStatus.PASSED
            1 -> CheckStatus.FAILED
            // Maestro could not run the flow at all: no device, no browser, a flow it cannot read.
            else -> CheckStatus.BLOCKED
        }
        return kept(base.copy(
            status = status,
            error = if (status == CheckStatus.PASSED) null else ran.output.lines().lastOrNull { it.isNotBlank() }?.trim(),
            steps = steps,
            failures = steps.filter { it.status == "FAILED" }.map { it.name },
            pictures = dir.listDirectoryEntries("*.png").map(Path::toString).sorted(),
            command = command,
            exitCode = ran.exitCode,
            log = log.toString(),
        ))
    }

    /** Runs a flow where its header says it belongs: a url in the browser, an appId on the named device. */
    suspend fun runWhereItBelongs(root: Path, flow: MaestroFlow, device: String?, id: String = UUID.randomUUID().toString()): RunEvidence {
        val text = when (flow) {
            is MaestroFlow.File -> root.resolve(flow.path).takeIf(Files::isRegularFile)?.let(Files::readString).orEmpty()
            is MaestroFlow.Draft -> flow.yaml
        }
        // A url header wins even when a device is named: the device is dropped and the flow runs
        // in the browser.
        if (header(text, "url") != null) return run(root, flow, null, id)
        if (header(text, "appId") != null && device == null) {
            // Refused without an id, so no folder is created and nothing is saved to the history.
            return RunEvidence(flow = named(flow), engine = Engine.MAESTRO, status = CheckStatus.BLOCKED,
                error = "This flow has an appId, so it runs on a device: name one (see `devices`).")
        }
        // A flow with neither header runs wherever device says, which is the browser when it is
        // null.
        return run(root, flow, device, id)
    }

    private fun kept(run: RunEvidence): RunEvidence {
        val ended = run.copy(endedAt = System.currentTimeMillis())
        // Only evidence that has an id is saved.
        if (ended.id != null) history.save(ended)
        return ended
    }

    private fun named(flow: MaestroFlow): String = when (flow) {
        is MaestroFlow.File -> flow.path
        is MaestroFlow.Draft -> "draft"
    }

    companion object {
        /** A key of the flow's header, the part before `---`. */
        fun header(yaml: String, key: String): String? =
            yaml.substringBefore("\n---").lines().firstOrNull { it.startsWith("$key:") }
                ?.substringAfter(':')?.trim()?.trim('"', '\'')?.ifEmpty { null }

        // The line Maestro prints for each step, e.g. `Assert that "Welcome" is visible... COMPLETED`.
        private val STEP = Regex("^(.+?)\\.\\.\\. (COMPLETED|FAILED|SKIPPED|WARNED)$")
    }
}
