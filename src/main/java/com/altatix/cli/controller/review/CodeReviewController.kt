/*
 * Maps HTTP and WebSocket routes onto the parts of a CodeReviewManager: host for GitHub, drafts,
 * briefing, tuning, rules and analysis for code review, and commits for Git. Most handlers read
 * query parameters or a typed request body, call one manager method and write its result with
 * json. Slow operations are wrapped by slow, which opens a Notifier work item before the handler
 * runs and closes it as done, cancelled or failed. Live routes forward a message flow, built from
 * a manager change stream, into the socket under one of two outbox policies, then hold the socket
 * open with awaitClose.
 */
package com.altatix.cli.controller.review

import com.altatix.client.Json
import com.altatix.client.request.AnalysisTriageRequest
import com.altatix.client.request.BriefingCaptionsRequest
import com.altatix.client.request.CommitMessageRequest
import com.altatix.client.request.CommitRequest
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.request.CustomRuleDeleteRequest
import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftRangeRequest
import com.altatix.client.request.DraftRestoreRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.GitHubLoginRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.request.PullRequestNumberRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.request.ReviewRuleDeleteRequest
import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.CodeReviewManager
import com.altatix.codereview.github.PullRequestQuery
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * notifier defaults to Notifier.NONE, so a controller built without one still serves every route;
 * the slow routes then report their work to that default.
 */
class CodeReviewController(
    private val codeReview: CodeReviewManager,
    private val notifier: Notifier = Notifier.NONE,
) {

    /**
     * Mounts the GitHub, Git and code-review routes. Slow work is routed
     * through [slow]; the other routes answer directly with [json].
     */
    fun register(routes: Route) {
        // GitHub: status, login, cancel/logout, pull requests, week.
        routes.get("/api/github") { json(call, codeReview.host.github()) }
        // Only the host field of the login body is passed on; the returned login state is written
        // back as JSON.
        routes.post("/api/github/login") { json(call, codeReview.host.startLogin(body<GitHubLoginRequest>(call, 4_000).host)) }
        routes.get("/api/github/login") { json(call, codeReview.host.loginStatus()) }
        // WHOLE keeps every login message, and the socket closes instead of losing one when the
        // outbox fills; awaitClose keeps the handler running until the client disconnects, so
        // forwarding continues for the life of the socket.
        routes.socket("/api/github/login/live", WHOLE) { forward(LoginMessageFlow(codeReview.host.loginChanges(), this@CodeReviewController)); awaitClose() }
        // The week stream uses LATEST: when a slow client falls behind, older week updates are
        // dropped and newer ones are kept.
        routes.socket("/api/github/week/live", LATEST) { forward(WeekMessageFlow(codeReview.host.weekChanges(), this@CodeReviewController)); awaitClose() }
        routes.post("/api/github/login/cancel") { json(call, codeReview.host.cancelLogin()) }
        routes.post("/api/github/logout") { json(call, codeReview.host.logout()) }
        routes.get("/api/github/pulls") {
            // PullRequestQuery.of receives the raw query strings, so any parsing and defaults for
            // state, sort, direction and paging are handled there, not in this route.
            val query = PullRequestQuery.of(
                state = call.query("state"),
                sort = call.query("sort"),
                direction = call.query("direction"),
                page = call.query("page"),
                perPage = call.query("perPage"),
            )
            // refresh is on only for the exact string "true"; "TRUE", "1" or an absent parameter
            // all leave it off.
            json(call, codeReview.host.pulls(query, refresh = call.query("refresh") == "true"))
        }
        // The request body is parsed inside the slow handler, so a malformed body is also recorded
        // as a failed pull-fetch work item before the error propagates.
        routes.post(
            "/api/github/pulls/fetch",
            slow("pull-fetch", "Pull request fetch") { call ->
                val body = body<PullRequestNumberRequest>(call)
                json(call, codeReview.host.fetchPull(body.number, body.repository))
            },
        )
        routes.post("/api/github/pulls/create") { json(call, codeReview.host.createPull(body<CreatePullRequestRequest>(call))) }
        routes.get("/api/github/week") {
            // A blank `end` means unset; a non-blank one must parse as a date.
            val end = call.query("end").takeIf { it.isNotBlank() }
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw CodeReviewException("GITHUB_WEEK", "`end` is a date like 2026-11-23.") }
            // days falls back to 7 when missing or non-numeric (days=x gives 7, days=14 gives 14);
            // repository is read straight from queryParameters, so an absent parameter arrives as
            // null instead of going through call.query.
            json(call, codeReview.host.week(
                end = end,
                days = call.query("days").toIntOrNull() ?: 7,
                refresh = call.query("refresh") == "true",
                repository = call.request.queryParameters["repository"],
            ))
        }

        // Code review.
        routes.get("/api/codereview/lenses") { json(call, CodeReviewManager.LENSES) }
        // A blank base or head counts as unset.
        routes.get("/api/codereview/options") {
            json(call, codeReview.drafts.options(call.query("base").takeIf { it.isNotBlank() }, call.query("head").takeIf { it.isNotBlank() }))
        }
        routes.get("/api/codereview/briefing") {
            // Unlike the options route, base and head are passed on unchanged here, blank values
            // included.
            json(call, codeReview.briefing.briefing(call.query("base"), call.query("head")))
        }
        routes.get("/api/codereview/analysis/rules") {
            json(call, codeReview.tuning.repoRules())
        }
        // The proposal runs as a tracked slow task; the client can then approve it with the POST
        // to analysis/profile or remove it with analysis/profile/clear.
        routes.post(
            "/api/codereview/analysis/profile/propose",
            slow("rule-profile", "Rule profile proposal") { call ->
                json(call, codeReview.tuning.proposeProfile())
            },
        )
        routes.post("/api/codereview/analysis/profile") {
            json(call, codeReview.tuning.approveProfile(body<RuleProfileRequest>(call, 60_000)))
        }
        routes.post("/api/codereview/analysis/profile/clear") {
            json(call, codeReview.tuning.clearProfile())
        }
        routes.post(
            "/api/codereview/analysis/rules/draft",
            slow("rule-draft", "Rule draft") { call ->
                json(call, codeReview.tuning.draftRule(body<CustomRuleDraftRequest>(call, 20_000)))
            },
        )
        routes.post("/api/codereview/analysis/rules/save") {
            json(call, codeReview.tuning.saveCustomRule(body<CustomRuleRequest>(call, 20_000)))
        }
        routes.post("/api/codereview/analysis/rules/delete") {
            // Only the id from the delete body is used.
            json(call, codeReview.tuning.deleteCustomRule(body<CustomRuleDeleteRequest>(call, 4_000).id))
        }
        routes.get("/api/codereview/sneak") {
            json(call, codeReview.briefing.sneak(call.query("base"), call.query("head")))
        }
        routes.post(
            "/api/codereview/sneak/steps",
            slow("overview-steps", "Steps to check the change") { call ->
                val body = body<BriefingCaptionsRequest>(call, 4_000)
                // This route and briefing/captions share BriefingCaptionsRequest and read only
                // base and head from it.
                json(call, codeReview.briefing.overviewSteps(body.base, body.head))
            },
        )
        routes.post(
            "/api/codereview/briefing/captions",
            slow("captions", "Briefing captions") { call ->
                val body = body<BriefingCaptionsRequest>(call, 4_000)
                json(call, codeReview.briefing.briefingCaptions(body.base, body.head))
            },
        )
        routes.get("/api/codereview/diagram") {
            json(call, codeReview.briefing.changeDiagram(
                call.query("base"), call.query("head"), call.query("kind"),
                call.query("root"),
            ))
        }
        // Markdown export of one diagram.
        routes.get("/api/codereview/diagram/markdown") {
            json(call, codeReview.briefing.diagramMarkdown(
                call.query("base"), call.query("head"), call.query("kind"),
                call.query("root"),
            ))
        }
        // Custom review rules.
        routes.get("/api/codereview/rules") { json(call, codeReview.rules.rules()) }
        routes.post("/api/codereview/rules") {
            json(call, codeReview.rules.saveRule(body<ReviewRuleRequest>(call, 20_000)))
        }
        routes.post("/api/codereview/rules/delete") {
            json(call, codeReview.rules.deleteRule(body<ReviewRuleDeleteRequest>(call, 4_000).id))
        }
        routes.get("/api/codereview/analysis") {
            json(call, codeReview.analysis.analysis(call.query("base"), call.query("head")))
        }
        routes.post(
            "/api/codereview/analysis/triage",
            slow("triage", "Finding triage") { call ->
                val body = body<AnalysisTriageRequest>(call, 4_000)
                // Triage runs as a tracked slow task over the base and head range taken from the
                // body.
                json(call, codeReview.analysis.triage(body.base, body.head))
            },
        )
        routes.get("/api/codereview/draft") {
            json(call, codeReview.drafts.draft(call.query("base"), call.query("head")))
        }
        routes.get("/api/codereview/reviewed") {
            json(call, codeReview.drafts.reviewed())
        }
        // The draft progress stream uses WHOLE, so progress messages are never dropped; a client
        // that falls too far behind has its socket closed instead.
        routes.socket("/api/codereview/draft/live", WHOLE) {
            forward(ProgressMessageFlow(codeReview.drafts.follow(call.query("base"), call.query("head")), this@CodeReviewController))
            awaitClose()
        }
        routes.post("/api/codereview/draft") {
            json(call, codeReview.drafts.startDraft(body<DraftReviewRequest>(call)))
        }
        // Saved drafts for this range, and restoring or deleting one.
        routes.get("/api/codereview/history") {
            json(call, codeReview.drafts.history(call.query("base"), call.query("head")))
        }
        routes.get("/api/codereview/history/item") {
            json(call, codeReview.drafts.historyItem(call.query("base"), call.query("head"), call.query("id")))
        }
        routes.post("/api/codereview/history/restore") {
            // Restore, history delete and run delete all share DraftRestoreRequest and pick out a
            // saved item by base, head and id.
            val b = body<DraftRestoreRequest>(call)
            json(call, codeReview.drafts.restore(b.base, b.head, b.id))
        }
        routes.post("/api/codereview/history/delete") {
            val b = body<DraftRestoreRequest>(call)
            json(call, codeReview.drafts.deleteHistory(b.base, b.head, b.id))
        }
        // Runs on this range: list, open and delete.
        routes.get("/api/codereview/runs") {
            json(call, codeReview.drafts.runs(call.query("base"), call.query("head")))
        }
        routes.get("/api/codereview/runs/item") {
            json(call, codeReview.drafts.run(call.query("base"), call.query("head"), call.query("id")))
        }
        routes.post("/api/codereview/runs/delete") {
            val b = body<DraftRestoreRequest>(call)
            json(call, codeReview.drafts.deleteRun(b.base, b.head, b.id))
        }
        routes.post("/api/codereview/draft/cancel") {
            // Cancel and clear take only a base and head range from DraftRangeRequest.
            val b = body<DraftRangeRequest>(call)
            json(call, codeReview.drafts.cancelDraft(b.base, b.head))
        }
        routes.post("/api/codereview/draft/clear") {
            val b = body<DraftRangeRequest>(call)
            json(call, codeReview.drafts.clear(b.base, b.head))
        }
        routes.post("/api/codereview/draft/update") {
            json(call, codeReview.drafts.updateDraft(body<DraftSummaryRequest>(call)))
        }
        routes.post("/api/codereview/comment") {
            json(call, codeReview.drafts.updateComment(body<DraftCommentUpdateRequest>(call)))
        }
        routes.post("/api/codereview/comment/add") {
            json(call, codeReview.drafts.addComment(body<DraftCommentAddRequest>(call)))
        }
        routes.post("/api/codereview/comment/delete") {
            // Deleting reuses the update request type and reads only base, head and id from it.
            val b = body<DraftCommentUpdateRequest>(call)
            json(call, codeReview.drafts.deleteComment(b.base, b.head, b.id))
        }
        routes.post("/api/codereview/post") {
            json(call, codeReview.drafts.post(body<PostReviewRequest>(call)))
        }

        // Git: commit status, commit message, commit and push.
        routes.get("/api/git/commit") {
            // As with the options route, blank base or head become null before they reach
            // commitStatus.
            json(
                call,
                codeReview.commits.commitStatus(
                    call.query("base").takeIf { it.isNotBlank() },
                    call.query("head").takeIf { it.isNotBlank() },
                )
            )
        }
        routes.post(
            "/api/git/commit/message",
            slow("commit-message", "Commit message") { call ->
                json(call, codeReview.commits.commitMessage(body<CommitMessageRequest>(call).paths))
            },
        )
        routes.post("/api/git/commit") {
            json(call, codeReview.commits.commit(body<CommitRequest>(call)))
        }
        // Push is tracked as slow work, so a failed push shows up as a failed notification as well
        // as an error response.
        routes.post(
            "/api/git/push",
            slow("push", "Push") { call ->
                json(call, codeReview.commits.push(body<PushRequest>(call)))
            },
        )
    }

    /** Wrap a handler in a tracked notification run (reopen → Review).
     *  Cancellation and interruption are reported as cancelled, not as a
     *  run failure, and are rethrown. */
    private fun slow(
        kind: String,
        title: String,
        handler: suspend (call: ApplicationCall) -> Unit,
    ): suspend RoutingContext.() -> Unit = {
        val work = notifier.begin(
            Work(kind = kind, title = title, link = Link.review()),
        )
        try {
            // The work item opens before the handler runs, so any exception the handler throws,
            // including one from body parsing, reaches one of the branches below.
            handler(call)
            // done is reached only after the handler returns normally, which means after json has
            // written the response.
            work.done("")
        } catch (e: CancellationException) {
            // java.util.concurrent.CancellationException is the type behind coroutine cancellation
            // on the JVM, so a cancelled request coroutine lands here and is not counted as a
            // failure.
            work.cancelled()
            // Rethrowing lets Ktor finish cancelling the request; handling it here without
            // rethrowing would let the coroutine carry on as if nothing happened.
            throw e
        } catch (e: InterruptedException) {
            // Interruption is also reported as cancelled; both of these branches must come before
            // the Throwable catch, or cancellations would be recorded as failures.
            work.cancelled()
            throw e
        } catch (e: Throwable) {
            // FailureReason.of turns the exception into the recorded reason, and the rethrow that
            // follows still gives the client an error response.
            work.failed(FailureReason.of(e))
            throw e
        }
    }

    /** A WebSocket message: the server's envelope — the JSON object `type` plus [fields]. */
    internal fun message(type: String, vararg fields: Pair<String, Any?>): Message =
        Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields))

    /**
     * Policy limits by example: WHOLE queues up to 64 messages or 4 MiB and closes the socket past
     * either limit; LATEST holds 4 messages or 64 KiB, so a fifth pending week update pushes out
     * the oldest.
     */
    private companion object {
        // Keeps every message; the socket closes when the outbox overflows.
        val WHOLE = OutboxPolicy(capacity = 64, maxBytes = 4L * 1024 * 1024, overflow = Overflow.CLOSE)

        // Small outbox; the oldest messages are dropped when it overflows.
        val LATEST = OutboxPolicy(capacity = 4, maxBytes = 64L * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
