package com.altatix.cli.findbugs

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

internal suspend fun runTestedEvidence(
    checks: MaestroChecks,
    root: Path,
    test: TestRef,
    device: String?,
): RunEvidence {
    // Only saved tests are accepted; any other TestRef throws ClassCastException at this cast.
    val flow = MaestroFlow.File((test as TestRef.Saved).path)
    return checks.runWhereItBelongs(root = root, flow = flow, device = device)
}
