/*
 * Runs a Playwright spec, saved in the folder or drafted, through the injected specs function and
 * saves one RunEvidence in the history. Events are gathered as they stream: output is appended to
 * the run's console.log, steps and pictures are collected in order, and the Done event gives the
 * verdict. A `// session: by-hand:<name>` line in the spec starts it from that HandSignIns session
 * file.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.signin.HandSignIns
import com.altatix.findbugs.step.FlowStep
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** Runs a Playwright spec, saved or drafted, and keeps its verdict in the run history. */
class PlaywrightChecks(private val specs: (SpecRun) -> Flow<SpecEvent>, private val history: RunHistory, private val data: Path) {
    suspend fun run(root: Path, flow: MaestroFlow, id: String = UUID.randomUUID().toString()): RunEvidence {
        // folder rejects an id that is not a run id before anything is written.
        val dir = Files.createDirectories(history.folder(id))
        val spec = when (flow) {
            is MaestroFlow.File -> root.resolve(flow.path).also { require(Files.isRegularFile(it)) { "No spec at ${flow.path}." } }
            is MaestroFlow.Draft -> Files.writeString(dir.resolve("draft.spec.ts"), flow.yaml)
        }
        val startedAt = System.currentTimeMillis()
        val log = dir.resolve("console.log")
        val steps = mutableListOf<FlowStep>()
        val pictures = mutableListOf<String>()
        // Stays null if the event stream ends without a Done event.
        var done: SpecEvent.Done? = null
        // A header line `// session: by-hand:<name>` starts the spec from that kept sign-in.
        val session = Regex("""//\s*session:\s*by-hand:([\w.-]+)""").find(Files.readString(spec))?.groupValues?.get(1)
        // The session name maps to its path under sessions for this folder; without the header
        // line no storage state is passed.
        specs(SpecRun(spec, root, dir, storageState = session?.let { HandSignIns(data).session(root, it) })).collect { event ->
            when (event) {
                is SpecEvent.Output -> Files.writeString(log, event.text, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                is SpecEvent.Step -> steps += FlowStep(event.title, event.status, event.error)
                is SpecEvent.Picture -> pictures += event.path
                is SpecEvent.Done -> done = event
            }
        }
        // A local copy, so the checks below can read the value that collect assigned.
        val end = done
        val evidence = RunEvidence(
            id = id,
            root = root.toString(),
            flow = (flow as? MaestroFlow.File)?.path ?: "draft",
            engine = Engine.PLAYWRIGHT,
            status = when {
                end?.passed == true -> CheckStatus.PASSED
                // No Done event, or one without an exit code, means the spec never really ran, so
                // it counts as BLOCKED rather than FAILED.
                end?.exitCode == null -> CheckStatus.BLOCKED
                else -> CheckStatus.FAILED
            },
            error = end?.error,
            tally = end?.tally,
            steps = steps,
            failures = steps.filter { it.status == "FAILED" }.map { it.name },
            pictures = pictures,
            exitCode = end?.exitCode,
            startedAt = startedAt,
            endedAt = System.currentTimeMillis(),
            log = log.takeIf(Files::exists)?.toString(),
        )
        // Saved whatever the verdict, so blocked runs are in the history too.
        history.save(evidence)
        return evidence
    }
}
