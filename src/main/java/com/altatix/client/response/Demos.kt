/*
 * Wire types of demos: candidates found in code, runners, recording jobs, page looks, sign-in,
 * captures, Chrome flows and video demos. Jobs and flows reuse DemoScene and DemoStep from the
 * request package, so requests and answers share one shape for them.
 */
package com.altatix.client.response

import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoStep

/**
 * method is null by default.
 */
data class DemoCandidate(
    val kind: String,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
    val method: String? = null,
)

data class DemoOrigin(val url: String, val file: String)

/**
 * truncated flags a cut list of candidates.
 */
data class DemoCandidatesResponse(val candidates: List<DemoCandidate>, val origins: List<DemoOrigin>, val truncated: Boolean)

/**
 * options are loose maps whose values may be null; note is nullable.
 */
data class DemoSuggestionsResponse(
    val candidates: DemoCandidatesResponse,
    val options: List<Map<String, Any?>>,
    val note: String?,
)

data class DemoRunner(
    val name: String,
    val command: String,
    val cwd: String,
    val saved: Boolean,
    val state: String,
    val urls: List<String>,
)

/** A demo recording job; [scenes] keep their frame once recorded, [files] the exports. */
data class DemoJobResponse(
    val id: String = "",
    val title: String = "",
    val origin: String = "",
    val state: String = "",
    val scenes: List<DemoScene> = emptyList(),
    val seconds: List<Double> = emptyList(),
    val files: List<String> = emptyList(),
    val error: String? = null,
)

/**
 * jpeg may be null.
 */
data class DemoLookResponse(val url: String, val title: String, val jpeg: String?)

data class DemoSignInResponse(val origin: String, val kept: Boolean)

data class DemoCaptureResponse(val file: String)

/**
 * Every field has a default, so a flow builds from an empty body.
 */
data class ChromeFlowResponse(
    val id: String = "",
    val title: String = "",
    val url: String = "",
    val steps: List<DemoStep> = emptyList(),
    val shots: Int = 0,
    val video: String? = null,
    val createdAt: Long = 0,
)

/**
 * state defaults to draft; heard holds nullable strings, unlike scenes.
 */
data class VideoDemoResponse(
    val id: String = "",
    val title: String = "",
    val scenes: List<String> = emptyList(),
    val atMs: List<Long> = emptyList(),
    val state: String = "draft",
    val recording: String? = null,
    val voice: String? = null,
    val heard: List<String?> = emptyList(),
    val files: List<String> = emptyList(),
)
