package com.altatix.cli.controller.run

import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException

/**
 * Run a slow `handler` as tracked work on the controller's notifier.
 *
 * The work is marked done when the handler returns, cancelled on
 * cancellation or interruption, and failed with a reason on any other
 * throwable; every throwable is rethrown.
 */
suspend fun RunnerController.runSlow(
    context: RoutingContext,
    kind: String,
    title: String,
    handler: suspend (ApplicationCall) -> Unit,
) {
    // Without a root, the work carries a null path.
    val path = root()?.toString()
    val work = Work(kind, title, path, Link("run"))
    val running = notifier.begin(work)
    try {
        handler(context.call)
        running.done("")
    } catch (cancel: CancellationException) {
        running.cancelled()
        throw cancel
    } catch (interrupted: InterruptedException) {
        running.cancelled()
        throw interrupted
    } catch (failure: Throwable) {
        running.failed(FailureReason.of(failure))
        throw failure
    }
}
