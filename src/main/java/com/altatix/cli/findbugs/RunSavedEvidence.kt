/*
 * Runs a saved test by wrapping its path as a file flow and letting the checks choose where it
 * runs, passing the device through even when it is null.
 */
package com.altatix.cli.findbugs

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

internal suspend fun runSavedEvidence(
    checks: MaestroChecks,
    root: Path,
    test: TestRef.Saved,
    device: String?,
): RunEvidence {
    val flow = MaestroFlow.File(test.path)
    return checks.runWhereItBelongs(root = root, flow = flow, device = device)
}
