package com.altatix.cli.findbugs

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.run.TestStamp
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class FindBugsCommand(private val app: FindBugsAppLink? = null) {
    private companion object

    private suspend fun tested(root: Path, test: TestRef, device: String, wait: Long, check: String): Int {
        // A linked app answers the run itself when one is attached.
        app?.run(root, test, device, wait, check)?.let { return told(root, it) }
        val plan = HuntBook(data()).current(root)
        val lines = named(check, plan)
        var run = when (test) {
            is TestRef.Project -> projectAlone(root, test)
            is TestRef.Saved ->
                when {
                    // Spec is tested before flow, so a path matching both runs as a spec.
                    TestRef.spec(test.path) -> specAlone(root, MaestroFlow.File(test.path))
                    TestRef.flow(test.path) -> alone { c-> c.evidenceOf(root, test, device) }
                    else -> projectAlone(root, test)
                }
            is TestRef.Draft ->
                MaestroFlow.Draft(test.source).let { draft ->
                    if (spec(draft)) specAlone(root, draft) else alone { c -> c.flowEvidence(root, draft, device) }
                }
        }
        // Without named lines, take the plan's first line for this flow and project files; a null
        // plan gives none.
        val first = if (lines.isEmpty())
            plan?.linesFor(run.flow, (test as? TestRef.Project)?.files.orEmpty())
                ?.map { it.id }?.firstOrNull()
        else lines.first()
        // History is re-saved only once a check line is chosen.
        if (first != null) {
            run = run.copy(check = first)
            RunHistory(data()).save(run)
        }
        val counted = if (lines.isEmpty())
            plan?.linesFor(run.flow, (test as? TestRef.Project)?.files.orEmpty())?.map { it.id }
                .orEmpty()
        else lines
        // Stamping runs on the IO pool and is interrupted on cancellation.
        val stamp = runInterruptible(Dispatchers.IO) { TestStamp.of(root, test) }
        record(root, run, counted, stamp)
        return told(root, RunAnswer.Done(run))
    }
}
