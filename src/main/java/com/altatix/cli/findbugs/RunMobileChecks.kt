/*
 * Runs a flow under root through the checks on the device taken from args[2], so args needs three
 * entries.
 */
package com.altatix.cli.findbugs

import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

internal suspend fun runMobileChecks(
    checks: MaestroChecks,
    root: Path,
    flow: MaestroFlow,
    args: List<String>,
): RunEvidence = checks.run(root = root, flow = flow, device = args[2])
