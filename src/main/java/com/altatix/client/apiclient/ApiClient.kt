/*
 * Data shapes of the built-in HTTP client that the web UI sends and receives: single requests with
 * auth and templating, their responses and history, multi-request runs, environments of values,
 * and saved or exported collections. A run holds ApiClientSend values; each sent request yields an
 * ApiRunResult carried in a request event, and the final report is built from those results.
 */
package com.altatix.client.apiclient

/** How a request signs in: "bearer" (token), "basic" (username, password) or "none". */
data class ApiAuth(val type: String = "none", val token: String? = null, val username: String? = null, val password: String? = null)

/**
 * One request. `{{name}}` in url, headers and body is filled from the environment's values and
 * taken values; [take] keeps response values (name to a JSON pointer such as /token) for the next
 * requests, and [expectStatus] is what a run checks.
 */
data class ApiClientSend(
    val method: String = "GET",
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val auth: ApiAuth? = null,
    val environment: String? = null,
    val name: String? = null,
    val expectStatus: Int? = null,
    val take: Map<String, String> = emptyMap(),
)

/**
 * id is shared with ApiHistoryItem, which keeps the same fields except headers and body.
 */
data class ApiClientResponse(
    val id: String,
    val method: String,
    val url: String,
    val status: Int,
    val headers: Map<String, String>,
    val body: String,
    val millis: Long,
    val at: Long,
)

/** A history entry without its body. */
data class ApiHistoryItem(val id: String, val method: String, val url: String, val status: Int, val millis: Long, val at: Long)

/**
 * Every field has a default, so the mapper can build a run from a partial JSON body.
 */
data class ApiClientRun(val name: String = "Run", val requests: List<ApiClientSend> = emptyList(), val environment: String? = null)

/** A run event: "request" per request sent, then "done" with the saved report. */
data class ApiRunEvent(val type: String, val index: Int? = null, val result: ApiRunResult? = null, val report: ApiRunReport? = null)

data class ApiRunResult(val name: String, val method: String, val url: String, val status: Int, val millis: Long, val passed: Boolean, val failure: String? = null)

/**
 * passed and failed are computed from results on each read, so they always add up to results.size;
 * for example, 5 results with 3 passing give passed 3 and failed 2. Jackson writes both getters
 * out as fields.
 */
data class ApiRunReport(val id: String, val name: String, val startedAt: Long, val endedAt: Long, val results: List<ApiRunResult>) {
    val passed: Int get() = results.count { it.passed }
    val failed: Int get() = results.size - passed
}

/**
 * taken holds the response values that requests kept through their take map, apart from the values
 * the user set.
 */
data class ApiEnvironment(val id: String = "", val name: String = "", val values: Map<String, String> = emptyMap(), val taken: Map<String, String> = emptyMap())

data class ApiEnvironments(val environments: List<ApiEnvironment> = emptyList())

data class ApiCollection(
    val id: String? = null,
    val name: String = "",
    val requests: List<ApiClientSend> = emptyList(),
    val variables: Map<String, String> = emptyMap(),
    val auth: ApiAuth? = null,
)

data class ApiRequestDraftAsk(val ask: String = "", val baseUrl: String? = null)

/**
 * Has the same fields as ApiCollection except id, and name defaults to Collection.
 */
data class PostmanExport(
    val name: String = "Collection",
    val requests: List<ApiClientSend> = emptyList(),
    val variables: Map<String, String> = emptyMap(),
    val auth: ApiAuth? = null,
)
