/*
 * Runs a flow under root through the checks, passing null as the device, and returns the resulting
 * evidence.
 */
package com.altatix.cli.findbugs

import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

internal suspend fun runChecks(
    checks: MaestroChecks,
    root: Path,
    flow: MaestroFlow,
): RunEvidence = checks.run(root = root, flow = flow, device = null)
