package com.altatix.findbugs

import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep

/** One event of a run as the app streams it; "result", "running" and "stopped" end the stream. */
data class CheckEvent(
    val type: String = "",
    val run: String? = null,
    val text: String? = null,
    val picture: String? = null,
    val frame: Int? = null,
    val pictures: List<String> = emptyList(),
    val steps: List<FlowStep> = emptyList(),
    val evidence: RunEvidence? = null,
    val issue: BugIssue? = null,
)
