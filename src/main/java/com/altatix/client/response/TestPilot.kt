/*
 * Values of the test pilot: projects and their setup, cases with a plan and spec, runs of a case
 * with steps, pictures and an error, web scans of pages with use-case coverage, API explorations
 * with calls and verdicts, and chats that may carry a run. Lists of web, API and case runs all
 * share TestExploreSummary. Fields after the required few have defaults, so a record can be built
 * while still running, before its end time, steps or results exist.
 */
package com.altatix.client.response

data class TestProjectResponse(val id: String, val root: String, val name: String)

/**
 * Every field has a default, so TestSetupResponse() is an empty setup with no runner or token.
 */
data class TestSetupResponse(val web: String = "", val apiDocs: String = "", val runner: String? = null, val token: String? = null)

data class TestCaseResponse(
    val id: String, val project: String, val name: String, val origin: String, val plan: List<String>, val spec: String, val proved: Boolean = false,
)

data class TestRunResponse(
    val id: String, val case: String, val state: String, val startedAt: Long, val endedAt: Long? = null,
    val steps: List<String> = emptyList(), val pictures: List<String> = emptyList(), val error: String? = null, val tally: String? = null,
)

data class TestUseCaseState(val name: String, val state: String)

data class TestCoverage(val useCases: List<TestUseCaseState>)

data class TestScanStep(val url: String, val title: String, val problem: String?)

data class TestScanResponse(
    val id: String, val project: String, val target: String?, val origin: String, val state: String, val startedAt: Long,
    val endedAt: Long? = null, val steps: List<TestScanStep> = emptyList(), val coverage: TestCoverage? = null,
)

/**
 * The status and time in milliseconds of one call an exploration made.
 */
data class TestApiCall(val id: String, val method: String, val path: String, val status: Int, val millis: Long)

data class TestApiUseCase(val name: String, val verdict: String)

data class TestApiExploreResponse(
    val id: String, val project: String, val target: String?, val name: String?, val origin: String, val state: String,
    val startedAt: Long, val endedAt: Long? = null, val calls: List<TestApiCall> = emptyList(), val useCases: List<TestApiUseCase> = emptyList(),
)

/** One line of the explores and runs lists, web or API or case alike. */
data class TestExploreSummary(
    val id: String, val runType: String, val target: String?, val name: String?, val origin: String, val state: String,
    val startedAt: Long, val endedAt: Long?, val total: Int, val matched: Int, val calls: Int? = null,
)

data class TestChatMessage(val role: String, val text: String)

data class TestChatResponse(
    val id: String, val project: String, val origin: String, val messages: List<TestChatMessage>, val spec: String = "",
    val run: TestRunResponse? = null, val watching: Boolean = false, val case: String? = null,
)
