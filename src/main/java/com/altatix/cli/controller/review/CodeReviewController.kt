package com.altatix.cli.controller.review

import com.altatix.codereview.CodeReviewManager
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.websocket.OutboxPolicy
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException

/**
 * Code review: assemble a context+diff pair → paste into a browser AI →
 * run the extracted JSON through validate/structure → `code-review.json` →
 * the phone's Review screen. Stateless.
 */
class CodeReviewController(
    private val codeReview: CodeReviewManager,
    private val notifier: Notifier = Notifier.NONE,
) {

    /** Reconnect replays EVERY review file ever. `WHOLE` keeps only the
     *  current `code-review.json` (review files share one `channel`, so a
     *  key can't split `code-review`/`code-review-context` — a replaced
     *  context would leave that source on a stale diff). `LATEST`: lineage
     *  (superseding PRs) is deliberate. */
    private companion object {
        val WHOLE = OutboxPolicy { existing, _ -> existing }
        val LATEST = OutboxPolicy.LATEST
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
            handler(call)
            // Reached only when the handler returns normally; if done itself throws, the Throwable
            // branch marks the run failed.
            work.done("")
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, or coroutine cancellation (kotlinx's
            // CancellationException is this type) would be reported as a failure.
            work.cancelled()
            throw e
        } catch (e: InterruptedException) {
            work.cancelled()
            throw e
        } catch (e: Throwable) {
            work.failed(FailureReason.of(e))
            // Rethrown so the caller still sees the error; the notification only records it.
            throw e
        }
    }
}
