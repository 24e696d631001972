package com.altatix.cli.findbugs

import com.altatix.client.Json
import com.altatix.client.response.ErrorResponse
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.requirement.Requirement
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.signin.SignInKept
import com.altatix.findbugs.target.LocalApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import java.io.IOException
import java.net.ProxySelector
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.Duration

/**
 * Speaks over HTTP to the local app the `find-bugs` command drives. Every method
 * does one request against one endpoint, on the IO dispatcher, and reads the answer.
 */
internal class FindBugsAppLink(private val app: String) {
    /**
     * The connect timeout is two seconds. No request timeout is set, so a long wait at the app is
     * not cut short here.
     */
    private val client =
        HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .proxy(ProxySelector.of(null)) // local app, never via a proxy
            .build()

    /**
     * The local apps the app offers. `null` when the app cannot be reached or
     * does not answer with 200.
     */
    suspend fun origins(): List<LocalApp>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/origins"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) return@runInterruptible null

            Json.mapper.readerForListOf(LocalApp::class.java).readValue(response.body())
        }

    /**
     * Starts the check for [test] at [root] and reads the event stream until the
     * app names an end: a verdict, a run still going, or a stopped run. `null`
     * when the app cannot be reached or refuses the start.
     */
    suspend fun run(
        root: Path,
        test: TestRef,
        device: String?,
        wait: Long,
        check: String? = null,
    ): RunAnswer? =
        runInterruptible(Dispatchers.IO) {
            // Each TestRef kind fills only its own field, and the others go out as null. files is
            // an empty list, never null, when the test is not a Project.
            val project = test as? TestRef.Project
            val body =
                Json.write(
                    mapOf(
                        "root" to root.toString(),
                        "device" to device,
                        "wait" to wait,
                        "check" to check,
                        "path" to (test as? TestRef.Saved)?.path,
                        "source" to (test as? TestRef.Draft)?.source,
                        "files" to (project?.files ?: emptyList()),
                    ),
                )
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/run"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response =
                try {
                    // Lines are read as they arrive, so the verdict can be read while the app
                    // holds the stream open. Only the connect step has the two-second timeout; the
                    // stream itself may last as long as the app keeps it open.
                    client.send(request, HttpResponse.BodyHandlers.ofLines())
                } catch (refusal: IOException) {
                    // blocked throws for a sandbox refusal. Any other connection failure makes run
                    // return null.
                    blocked(refusal)
                    return@runInterruptible null
                }
            // The use block closes the line stream on every exit, including the early return on
            // the first ending event, so the connection is not left open.
            response.body().use { lines ->
                if (response.statusCode() != 200) {
                    // The rest of the stream is drained into one string so refused can read the
                    // app's error body from it.
                    refused(response.statusCode(), lines.iterator().asSequence().joinToString("\n"))
                    return@runInterruptible null
                }

                // Holds the name of the latest event line, or null before the first one.
                var event: String? = null
                for (line in lines) {
                    when {
                        // The text after the first colon is the event name, trimmed. For example,
                        // "event: result" gives "result".
                        line.startsWith("event:") -> event = line.substringAfter(':').trim()

                        // A data line counts only when the last event line named an end. The event
                        // name stays in force until the next event line, so data lines after a
                        // non-ending event are skipped. The first data line after "result",
                        // "running" or "stopped" ends the read.
                        line.startsWith("data:") && event in ENDS ->
                            return@runInterruptible answer(
                                Json.mapper.readValue(line.substringAfter(':').trim(), CheckEvent::class.java),
                            )
                    }
                }
            }

            // The stream ended without any event that ends the run.
            error("The app closed the run before its verdict.")
        }

    /** Asks again for the run [id] at [root], waiting up to [wait] at the app. */
    suspend fun result(
        root: Path,
        id: String,
        wait: Long,
    ): RunAnswer? =
        runInterruptible(Dispatchers.IO) {
            // The root and id are encoded because a path may hold spaces, "&" or "=". wait is a
            // number and goes in as it is.
            val query = "root=${encode(root.toString())}&id=${encode(id)}&wait=$wait"
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/runs/result?$query"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            // Unlike run, this reads one JSON event body, not a stream, and passes it through the
            // same answer rules.
            answer(Json.mapper.readValue(response.body(), CheckEvent::class.java))
        }

    /** Gives the engine the [checks] to hunt for at [root]. */
    suspend fun plan(
        root: Path,
        checks: List<Check>,
    ): Hunt? =
        hunt(
            "/hunts/plan",
            Json.write(mapOf("root" to root.toString(), "checks" to checks)),
        )

    /** Tells the engine the [check] is skipped, and [why]; it replies with the hunt it is on. */
    suspend fun skip(
        root: Path,
        check: String,
        why: String,
    ): Hunt? =
        hunt(
            "/hunts/skip",
            Json.write(mapOf("root" to root.toString(), "check" to check, "why" to why)),
        )

    /** The hunt the engine is on for [root], or an empty hunt when there is none. */
    suspend fun current(root: Path): Hunt? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/hunts/current?root=${encode(root.toString())}"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            val body = Json.mapper.readTree(response.body())
            val found = body.path("hunt")
            // A missing or JSON-null "hunt" field becomes Hunt(""), not null. Null from this
            // method still means the app could not be reached or refused the request.
            if (found.isNull || found.isMissingNode) Hunt("") else Json.mapper.treeToValue(found, Hunt::class.java)
        }

    private suspend fun hunt(
        path: String,
        body: String,
    ): Hunt? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API$path"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            Json.mapper.readValue(response.body(), Hunt::class.java)
        }

    /** The requirements the app's engine keeps for this project. */
    suspend fun requirements(root: Path): List<Requirement>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/requirements?root=${encode(root.toString())}"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            Json.mapper.readerForListOf(Requirement::class.java).readValue(response.body())
        }

    /** The engine's memory of this project — the facts it keeps for it. */
    suspend fun knowledge(root: Path): List<KnownFact>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/knowledge?root=${encode(root.toString())}"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            Json.mapper.readerForListOf(KnownFact::class.java).readValue(response.body())
        }

    /** Teaches the engine [facts] for this project and gets back the facts it now keeps. */
    suspend fun learn(
        root: Path,
        facts: List<Fact>,
    ): List<KnownFact>? {
        val raw =
            known(
                "/knowledge",
                Json.write(mapOf("root" to root.toString(), "facts" to facts)),
            ) ?: return null

        // A null from known, meaning no connection or a refusal, was already returned above. Only
        // a 200 body is parsed here.
        return Json.mapper.readerForListOf(KnownFact::class.java).readValue(raw)
    }

    /**
     * Makes the engine forget one remembered set of facts. True when the app
     * says there was one to forget.
     */
    suspend fun forget(
        root: Path,
        key: String,
    ): Boolean? =
        known(
            "/knowledge/forget",
            Json.write(mapOf("root" to root.toString(), "key" to key)),
        )?.let { Json.mapper.readTree(it).path("forgotten").asBoolean() }

    private suspend fun known(
        path: String,
        body: String,
    ): String? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API$path"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            response.body()
        }

    /** Turns the event that ended the run into its answer: still going, stopped, or done with evidence. */
    private fun answer(event: CheckEvent): RunAnswer =
        when (event.type) {
            "running" -> RunAnswer.Going(requireNotNull(event.run) { "The app said the run goes on, without its id." })
            "stopped" -> RunAnswer.Stopped(event.run)
            else -> RunAnswer.Done(event.evidence ?: throw IllegalStateException("The app ended the run without a verdict."))
        }

    /**
     * Form encoding, so a space becomes "+" and a slash becomes %2F. For example, "/a b" becomes
     * "%2Fa+b".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    /** Files one finding as an issue for the project at [root]. */
    suspend fun issue(
        root: Path,
        report: IssueReport,
    ): BugIssue? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/issues"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(mapOf("root" to root.toString(), "report" to report))))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            Json.mapper.readValue(response.body(), BugIssue::class.java)
        }

    /** The runners the app keeps for this project. */
    suspend fun runners(root: Path): List<AppRunner>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/runners?root=${URLEncoder.encode(root.toString(), StandardCharsets.UTF_8)}"))
                    .GET()
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            // Here the list sits under the "runners" field of an object. runnersAfter instead
            // reads the body as a bare array.
            Json.mapper
                .readerForListOf(AppRunner::class.java)
                .readValue(Json.mapper.readTree(response.body()).path("runners"))
        }

    /** Proposes a runner, by name or as a draft, and gets back the runners now kept. */
    suspend fun propose(
        root: Path,
        named: String?,
        draft: RunnerDraft?,
    ): List<AppRunner>? =
        runnersAfter(
            "/runners/propose",
            mapOf("root" to root.toString(), "runner" to named, "draft" to draft),
        )

    /** Asks the app to sign in to [url] under [name] for the project at [root]. */
    suspend fun signIn(
        root: Path,
        name: String,
        url: String,
    ): SignInKept? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API/sign-ins/ask"))
                    .header("Content-Type", "application/json")
                    .POST(
                        HttpRequest.BodyPublishers.ofString(
                            Json.write(mapOf("root" to root.toString(), "name" to name, "url" to url)),
                        ),
                    ).build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            Json.mapper.readValue(response.body(), SignInKept::class.java)
        }

    /** Stops a runner by name and gets back the runners now kept. */
    suspend fun stop(
        root: Path,
        named: String,
    ): List<AppRunner>? =
        runnersAfter(
            "/runners/stop",
            mapOf("root" to root.toString(), "runner" to named),
        )

    /** Posts [body] to [path] and gets back the runners now kept. */
    private suspend fun runnersAfter(
        path: String,
        body: Map<String, Any?>,
    ): List<AppRunner>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest
                    .newBuilder(URI.create("$app$API$path"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                    .build()

            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != 200) {
                refused(response.statusCode(), response.body())
                return@runInterruptible null
            }

            // The body is a bare JSON array of runners, unlike the wrapped form read in runners.
            Json.mapper.readerForListOf(AppRunner::class.java).readValue(response.body())
        }

    /** Null when the connection fails, unless a sandbox blocks it. */
    private fun send(request: HttpRequest): HttpResponse<String>? =
        try {
            // runInterruptible lets coroutine cancellation interrupt this blocking send.
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (refusal: IOException) {
            blocked(refusal)
            null
        }

    /**
     * Recognizes a client that a sandbox keeps from reaching the app: its
     * connections fail with "not permitted". That is thrown as an error saying
     * so; any other failure is let through.
     */
    private fun blocked(refusal: IOException) {
        // A failure with no message, or any other message, returns here, and send then yields
        // null. Only "not permitted" turns into a 503 error.
        if (refusal.message?.contains("not permitted", ignoreCase = true) != true) return

        throw FindBugsException(
            503,
            "Your shell is not allowed to reach the app at $app: its sandbox blocks " +
                "connections on this machine. Run the same command again with the " +
                "permission your CLI lets you ask the person for (to run it outside " +
                "the sandbox, or with network access). If that is not possible, go on " +
                "without it: start the program yourself the way the project does, test " +
                "it, and say which commands you could not use.",
        )
    }

    /**
     * Throws an HTTP error, read from the app's own refusal when it gives one.
     * Exactly one refusal is swallowed: HTTP 409 with the code FIND_BUGS.
     */
    private fun refused(
        status: Int,
        body: String,
    ) {
        // A body that is not an ErrorResponse, such as plain text or an empty body, leaves refusal
        // null. The message then falls back to the raw body or to a text built from the status.
        val refusal =
            try {
                Json.mapper.readValue(body, ErrorResponse::class.java)
            } catch (unreadable: JacksonException) {
                null
            }

        // Only this refusal returns normally, so every caller must still return null after calling
        // refused; without that it would go on to parse the refusal body as an answer. A null from
        // a method can therefore mean the app could not be reached or that it answered 409 with
        // FIND_BUGS.
        if (status == 409 && refusal?.code == "FIND_BUGS") return

        throw FindBugsException(
            status = status,
            message = refusal?.message ?: body.ifBlank { "The app refused the request ($status)." },
        )
    }

    /**
     * ENDS must stay in step with the types answer handles. Any end other than "running" or
     * "stopped" is read as a verdict that must carry evidence.
     */
    private companion object {
        /** The events that end the run stream. */
        val ENDS = setOf("result", "running", "stopped")

        /** The address prefix of the app's find-bugs API. */
        const val API = "/api/find-bugs"
    }
}
