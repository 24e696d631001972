/*
 * Runs a draft flow under root through the checks' runWhereItBelongs, forwarding the optional
 * device, and returns its evidence.
 */
package com.altatix.cli.findbugs

import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

internal suspend fun runDraftEvidence(
    checks: MaestroChecks,
    root: Path,
    draft: MaestroFlow.Draft,
    device: String?,
): RunEvidence = checks.runWhereItBelongs(root = root, flow = draft, device = device)
