/*
 * Data the test workspace saves and answers with: profiles, attempts with their report cases, file
 * plans and tool probes.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus

/** How a folder's tests run: [tool] is pytest or maven; [cwd] is relative to the folder. */
data class UnitTestProfile(
    val id: String = "",
    val name: String = "",
    val tool: String = "",
    val cwd: String = ".",
    val args: List<String> = emptyList(),
    val trace: Boolean = false,
)

/**
 * One JUnit testcase; [suite] is its file attribute, else its class name, and [message] is null
 * when blank.
 */
data class UnitTestCase(val suite: String, val name: String, val status: CaseStatus, val seconds: Double, val message: String?)

/** One run of a profile; [state] is running, passed, failed, error or stopped. */
data class UnitTestAttempt(
    val id: String,
    val profile: UnitTestProfile,
    val suite: String,
    val case: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val cases: List<UnitTestCase> = emptyList(),
    val exitCode: Int? = null,
    val recording: String? = null,
)

/** The tests a file holds, as a profile runs them. */
data class UnitTestPlan(val profile: String, val suite: String, val cases: List<String>)

/**
 * [ready] needs exit code 0 within a minute; [detail] is the probe's first output line.
 */
data class UnitTestHealth(val profile: String, val tool: String, val ready: Boolean, val detail: String)
