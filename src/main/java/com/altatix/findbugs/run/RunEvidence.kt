package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.step.FlowStep
import com.altatix.unittests.report.CaseStatus

/** How a check ended. */
enum class CheckStatus { PASSED, FAILED, BLOCKED }

/** One test case a run reported. */
data class TestCase(val name: String = "", val status: CaseStatus = CaseStatus.PASSED, val message: String? = null)

/** What one run showed: its verdict and the evidence behind it, kept in the run history. */
data class RunEvidence(
    val id: String? = null,
    val root: String? = null,
    val flow: String? = null,
    val check: String? = null,
    val engine: Engine? = null,
    val status: CheckStatus = CheckStatus.BLOCKED,
    val error: String? = null,
    val tally: String? = null,
    val cases: List<TestCase> = emptyList(),
    val failures: List<String> = emptyList(),
    val page: String? = null,
    val session: String? = null,
    val signedInAgain: Boolean = false,
    val signIn: String? = null,
    val steps: List<FlowStep> = emptyList(),
    val pictures: List<String> = emptyList(),
    val runner: String? = null,
    val server: String? = null,
    val command: String? = null,
    val exitCode: Int? = null,
    val device: String? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val log: String? = null,
    val report: String? = null,
)
