/*
 * Exposes Slack features as HTTP routes on a Ktor Route. Each handler reads a size-capped JSON
 * body or query parameters, delegates to SlackManager and writes the result as JSON. The slower
 * operations (inbox, conversation reads and both briefs) are wrapped in a Notifier job. The job is
 * begun before the call and ended with done, cancelled or failed, and the exception is rethrown so
 * the request still fails. No state is kept between requests beyond the two injected
 * collaborators.
 */
package com.altatix.cli.controller.connect

import com.altatix.client.request.slack.SlackBriefRequest
import com.altatix.client.request.slack.SlackConnectRequest
import com.altatix.client.request.slack.SlackConversationBriefRequest
import com.altatix.client.request.slack.SlackSeenRequest
import com.altatix.client.request.slack.SlackSettingsRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.slack.SlackManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException

/** Slack connection status, watched channels/keywords, inbox, and conversation drill-in. */
class SlackController(
    private val slack: SlackManager,
    private val notifier: Notifier
) {
    /**
     * The second argument to call.body is a per-endpoint body limit, ranging from 1_000 for seen
     * up to 2_000_000 for the conversation brief.
     */
    fun register(routes: Route) {
        routes.get("/api/slack/status") { call.json(slack.status()) }
        routes.post("/api/slack/connect") {
            val request = call.body(SlackConnectRequest::class.java, 4_000)
            call.json(slack.connect(request.token))
        }
        routes.post("/api/slack/disconnect") { call.json(slack.disconnect()) }
        routes.get("/api/slack/emoji") { call.json(slack.emoji()) }
        routes.get("/api/slack/channels") { call.json(slack.channels()) }
        routes.post("/api/slack/settings") {
            val request = call.body(SlackSettingsRequest::class.java, 32_000)
            call.json(slack.watch(request.channels, request.keywords))
        }
        routes.get("/api/slack/inbox") {
            // The job is begun before loading so the notifier can show the work while it runs.
            val job = notifier.begin(Work("slack-inbox", "Slack inbox", link = Link.slack()))
            // the job is marked cancelled or failed when loading the inbox does not complete
            val result = try {
                // Refresh is on only for the exact text "true", so "True", "1" or an absent
                // parameter all load without refreshing.
                slack.inbox(call.query("refresh") == "true").also {
                    // The done message counts the returned items; for example, 3 items give "3
                    // things to look at.".
                    job.done("${it.items.size} things to look at.")
                }
            } catch (e: CancellationException) {
                job.cancelled()
                throw e
            } catch (e: InterruptedException) {
                job.cancelled()
                throw e
            } catch (e: Throwable) {
                job.failed(FailureReason.of(e))
                throw e
            }
            call.json(result)
        }
        routes.get("/api/slack/conversation/saved") {
            // Reading a saved conversation opens no notifier job, unlike the live read below.
            call.json(slack.savedConversation(call.query("channel"), call.query("thread")))
        }
        routes.get("/api/slack/conversation") {
            // This uses the same "slack-inbox" work id as inbox loading, with a different title.
            val job = notifier.begin(Work("slack-inbox", "Read Slack conversation", link = Link.slack()))
            val result = try {
                slack.conversation(
                    call.query("channel"),
                    call.query("cursor"),
                    call.query("thread"),
                    call.query("refresh") == "true"
                ).also { job.done("") }
            } catch (e: CancellationException) {
                job.cancelled()
                throw e
            } catch (e: InterruptedException) {
                job.cancelled()
                throw e
            } catch (e: Throwable) {
                job.failed(FailureReason.of(e))
                throw e
            }
            call.json(result)
        }
        routes.post("/api/slack/conversation/brief") {
            // This endpoint accepts the largest body of any route here.
            val request = call.body(SlackConversationBriefRequest::class.java, 2_000_000)
            // Both brief endpoints share the "slack-brief" work id.
            val job = notifier.begin(Work("slack-brief", "Slack conversation brief", link = Link.slack()))
            val result = try {
                slack.conversationBrief(request).also { job.done("") }
            } catch (e: CancellationException) {
                job.cancelled()
                throw e
            } catch (e: InterruptedException) {
                job.cancelled()
                throw e
            } catch (e: Throwable) {
                job.failed(FailureReason.of(e))
                throw e
            }
            call.json(result)
        }
        routes.post("/api/slack/seen") {
            val request = call.body(SlackSeenRequest::class.java, 1_000)
            // Marking items as seen runs without a notifier job.
            call.json(slack.seen(request.at))
        }
        routes.post("/api/slack/brief") {
            val request = call.body(SlackBriefRequest::class.java, 64_000)
            val job = notifier.begin(Work("slack-brief", "Slack brief", link = Link.slack()))
            val result = try {
                // The brief is built from the readAt and items fields of the request body.
                slack.brief(request.readAt, request.items).also { job.done("") }
            } catch (e: CancellationException) {
                job.cancelled()
                throw e
            } catch (e: InterruptedException) {
                job.cancelled()
                throw e
            } catch (e: Throwable) {
                job.failed(FailureReason.of(e))
                throw e
            }
            call.json(result)
        }
    }
}
