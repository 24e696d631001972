/*
 * Sends HTTP requests, runs lists of them as tests, and keeps environments, collections, history
 * and run reports as JSON files. Every request goes through prepare(), which fills {{name}}
 * placeholders from the chosen environment and adds an Authorization header, then send(), which
 * records the response and may copy values from its JSON body into the environment's taken map.
 * run() chains send() calls so later requests see what earlier ones took, then saves a report that
 * junit() can render. Writes that read, change and rewrite a shared file hold lock; plain reads do
 * not.
 */
package com.altatix.apiclient

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiAuth
import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiHistoryItem
import com.altatix.client.apiclient.ApiRunEvent
import com.altatix.client.apiclient.ApiRunReport
import com.altatix.client.apiclient.ApiRunResult
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * The request client: sends requests, runs lists of them as tests, and keeps environments,
 * collections, history and run reports under [dir].
 */
class ApiClientManager(dir: Path) {
    /**
     * All file names below are relative to dir.
     */
    private val files = JsonFiles(dir)
    /**
     * Redirects are followed, so a response is the final one, except across a switch from HTTPS to
     * HTTP.
     */
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    private val lock = Any()

    /**
     * A missing or unreadable file reads as an empty list.
     */
    fun environments(): List<ApiEnvironment> = read<List<ApiEnvironment>>(ENVIRONMENTS).orEmpty()

    fun saveEnvironments(set: List<ApiEnvironment>): List<ApiEnvironment> = synchronized(lock) {
        // Entries with a blank id get a new one, and the saved list replaces the whole file.
        set.map { if (it.id.isBlank()) it.copy(id = newId()) else it }.also { files.write(ENVIRONMENTS, it) }
    }

    /** Forgets the values runs took, for one environment or for all. */
    fun clearTaken(environment: String?): List<ApiEnvironment> = synchronized(lock) {
        // A null environment clears the taken values of every environment.
        environments().map { if (environment == null || it.id == environment) it.copy(taken = emptyMap()) else it }
            .also { files.write(ENVIRONMENTS, it) }
    }

    fun collections(): List<ApiCollection> = read<List<ApiCollection>>(COLLECTIONS).orEmpty()

    fun saveCollection(collection: ApiCollection): ApiCollection = synchronized(lock) {
        // An existing id replaces its entry, which then moves to the end of the list.
        val saved = if (collection.id.isNullOrBlank()) collection.copy(id = newId()) else collection
        files.write(COLLECTIONS, collections().filter { it.id != saved.id } + saved)
        saved
    }

    /**
     * History is newest first because send() puts each new item at the front; a negative limit
     * gives nothing.
     */
    fun history(limit: Int): List<ApiHistoryItem> =
        read<List<ApiHistoryItem>>(HISTORY).orEmpty().take(limit.coerceAtLeast(0))

    /**
     * An id that is not plain becomes "-", which matches no file, so the lookup answers 404.
     */
    fun historyResponse(id: String): ApiClientResponse = read<ApiClientResponse>("history/${safe(id)}.json")
        ?: throw ApiClientException(404, "There is no sent request $id.")

    fun clearHistory() = synchronized(lock) {
        // Deletes every stored response, then empties the index.
        files.list("history").forEach { files.delete("history/$it") }
        files.write(HISTORY, emptyList<ApiHistoryItem>())
    }

    /** Fills `{{name}}` from the environment (taken values win) and turns auth into a header. */
    fun prepare(send: ApiClientSend): PreparedRequest {
        // The environment is matched by id or by name, and the first match wins.
        val env = send.environment?.let { id -> environments().find { it.id == id || it.name == id } }
        // The right side of plus wins, so taken values override defined ones: values {host: a}
        // with taken {host: b} fills b.
        val values = env?.let { it.values + it.taken }.orEmpty()
        // Names are trimmed, and an unknown placeholder such as {{missing}} stays as written.
        fun fill(text: String) = VARIABLE.replace(text) { values[it.groupValues[1].trim()] ?: it.value }
        val headers = send.headers.entries.associate { fill(it.key) to fill(it.value) }.toMutableMap()
        // The auth header replaces a header of exactly the same name from the request's headers.
        authHeader(send.auth, ::fill)?.let { headers["Authorization"] = it }
        // The method is upper-cased and the URL trimmed before filling; a null body stays null.
        return PreparedRequest(send.method.uppercase(), fill(send.url.trim()), headers, send.body?.let(::fill))
    }

    /** Sends one request, keeps it in the history and takes the values it asks for. */
    suspend fun send(send: ApiClientSend): ApiClientResponse {
        val prepared = prepare(send)
        val started = System.nanoTime()
        val response = try {
            // The blocking send runs on the IO dispatcher, and the body is read as a string.
            withContext(Dispatchers.IO) { http.send(prepared.http(), HttpResponse.BodyHandlers.ofString()) }
        } catch (e: ApiClientException) {
            throw e
        } catch (e: Exception) {
            throw ApiClientException(502, "The request to ${prepared.url} failed: ${e.message ?: e.javaClass.simpleName}")
        }
        // millis comes from the nanoTime difference, while the timestamp is wall-clock time.
        val answer = ApiClientResponse(
            newId(), prepared.method, prepared.url, response.statusCode(),
            response.headers().map().mapValues { it.value.joinToString(", ") }, response.body(),
            (System.nanoTime() - started) / 1_000_000, System.currentTimeMillis(),
        )
        // All of the history update and taking runs under the lock, so concurrent sends cannot
        // lose each other's entries.
        synchronized(lock) {
            files.write("history/${answer.id}.json", answer)
            val item = ApiHistoryItem(answer.id, answer.method, answer.url, answer.status, answer.millis, answer.at)
            // New item first; with 500 stored, the 501st entry is the oldest, its response file is
            // deleted and 500 are kept.
            val kept = listOf(item) + history(Int.MAX_VALUE)
            kept.drop(HISTORY_LIMIT).forEach { files.delete("history/${it.id}.json") }
            files.write(HISTORY, kept.take(HISTORY_LIMIT))
            // Values are taken only when the request names an environment and asks for some.
            if (send.take.isNotEmpty() && send.environment != null) take(send, answer.body)
        }
        return answer
    }

    /** Runs the requests in turn (each sees the values the earlier ones took) and saves a report. */
    fun run(run: ApiClientRun): Flow<ApiRunEvent> = flow {
        val startedAt = System.currentTimeMillis()
        val results = mutableListOf<ApiRunResult>()
        run.requests.forEachIndexed { index, request ->
            val step = request.copy(environment = request.environment ?: run.environment)
            val name = request.name ?: "${request.method} ${request.url}"
            val result = try {
                val response = send(step)
                val expected = request.expectStatus
                // With an expected status only an exact match passes, so 200 against 201 fails;
                // without one, anything below 400 passes.
                val passed = if (expected != null) response.status == expected else response.status < 400
                ApiRunResult(name, response.method, response.url, response.status, response.millis, passed,
                    if (passed) null else "Expected ${expected ?: "a status below 400"}, got ${response.status}.")
            } catch (e: ApiClientException) {
                // A refused or failed send is recorded as status 0 and the run goes on; any other
                // exception ends the flow before a report is saved.
                ApiRunResult(name, request.method, request.url, 0, 0, false, e.message)
            }
            results += result
            // One event per request, sent before the next request starts.
            emit(ApiRunEvent("request", index, result))
        }
        val report = ApiRunReport(newId(), run.name, startedAt, System.currentTimeMillis(), results)
        // The report is saved once, after all requests, and the "done" event carries it.
        files.write("runs/${report.id}.json", report)
        emit(ApiRunEvent("done", report = report))
    }

    /** Saved run reports, newest first. */
    fun runs(): List<ApiRunReport> = files.list("runs").mapNotNull { read<ApiRunReport>("runs/$it") }
        .sortedByDescending { it.startedAt }

    fun runReport(id: String): ApiRunReport = read<ApiRunReport>("runs/${safe(id)}.json")
        ?: throw ApiClientException(404, "There is no test run $id.")

    fun junit(id: String): String {
        val report = runReport(id)
        // Durations are written in seconds as decimals, from the stored milliseconds.
        val seconds = (report.endedAt - report.startedAt) / 1000.0
        return buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
            append("""<testsuite name="${xml(report.name)}" tests="${report.results.size}" failures="${report.failed}" time="$seconds">""").append('\n')
            report.results.forEach { r ->
                append("""  <testcase classname="${xml(report.name)}" name="${xml(r.name)}" time="${r.millis / 1000.0}"""")
                // A passing case is self-closing; a failing one holds a failure element with the
                // message and the method and URL.
                if (r.passed) append("/>\n")
                else append(">\n    <failure message=\"${xml(r.failure.orEmpty())}\">${xml("${r.method} ${r.url}")}</failure>\n  </testcase>\n")
            }
            append("</testsuite>\n")
        }
    }

    /** Imports a Postman v2 collection and saves it as a collection. */
    fun importPostman(text: String): ApiCollection = saveCollection(Postman.read(text))

    fun exportPostman(name: String, requests: List<ApiClientSend>, variables: Map<String, String>, auth: ApiAuth?): String =
        Postman.collection(name, requests, variables, auth)

    fun exportPostman(environment: ApiEnvironment): String = Postman.environment(environment)

    private fun take(send: ApiClientSend, body: String) {
        // A body that is not JSON takes nothing.
        val tree = runCatching { Json.mapper.readTree(body) }.getOrNull() ?: return
        // Each name maps to a JSON Pointer into the body: take {token: "/data/token"} on
        // {"data":{"token":"abc"}} stores token=abc; missing and null nodes are skipped, and
        // objects or arrays are kept as JSON text.
        val taken = send.take.mapValues { tree.at(it.value) }.filterValues { !it.isMissingNode && !it.isNull }
            .mapValues { if (it.value.isValueNode) it.value.asString() else it.value.toString() }
        if (taken.isEmpty()) return
        // Taken values merge into every environment matched by id or name, overwriting earlier
        // ones of the same name.
        files.write(ENVIRONMENTS, environments().map {
            if (it.id == send.environment || it.name == send.environment) it.copy(taken = it.taken + taken) else it
        })
    }

    /**
     * The type is matched without case, and token, username and password are filled from the
     * environment too.
     */
    private fun authHeader(auth: ApiAuth?, fill: (String) -> String): String? = when (auth?.type?.lowercase()) {
        "bearer" -> "Bearer ${fill(auth.token.orEmpty())}"
        "basic" -> "Basic " + Base64.getEncoder()
            .encodeToString("${fill(auth.username.orEmpty())}:${fill(auth.password.orEmpty())}".toByteArray())
        else -> null
    }

    /**
     * A missing or unreadable file gives null rather than an exception.
     */
    private inline fun <reified T> read(name: String): T? = files.read(name, object : TypeReference<T?>() {}) { null }

    private companion object {
        const val ENVIRONMENTS = "environments.json"
        const val COLLECTIONS = "collections.json"
        const val HISTORY = "history.json"
        const val HISTORY_LIMIT = 500
        /**
         * Matches {{...}} whose inside holds no braces, so nested placeholders are not filled.
         */
        val VARIABLE = Regex("""\{\{([^{}]+)}}""")

        fun newId() = UUID.randomUUID().toString()

        // Ids become file names, so only plain ones are looked up.
        fun safe(id: String) = id.takeIf { it.matches(Regex("[A-Za-z0-9-]+")) } ?: "-"

        /**
         * The ampersand goes first so the entities added after it are not escaped again.
         */
        fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
