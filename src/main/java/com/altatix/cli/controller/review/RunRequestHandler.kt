/*
 * Reads the request body, picks the test to run, clamps the wait and streams the run's events as
 * server-sent events, each reshaped by the controller's shown.
 */
package com.altatix.cli.controller.review

import com.altatix.findbugs.engine.TestRef
import com.altatix.http.body
import com.altatix.http.sse
import io.ktor.server.routing.RoutingContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Resolves the request and starts the run, streaming its events. */
class RunRequestHandler(private val controller: FindBugsController) {
  suspend operator fun invoke(context: RoutingContext) {
    val body = context.call.body(FindBugsController.FlowRequest::class.java, 1_048_576)
    val root = controller.root(body.root)
    // Files take precedence over a saved path; otherwise the source becomes a draft, empty if
    // absent.
    val test = when {
      body.files.isNotEmpty() -> TestRef.Project(body.files)
      body.path != null -> TestRef.Saved(body.path)
      else -> TestRef.Draft(body.source ?: "")
    }
    // Clamped to the controller's bounds in seconds; a missing wait stays null.
    val wait = body.wait?.coerceIn(FindBugsController.MIN_WAIT, FindBugsController.MAX_WAIT)?.toDuration(DurationUnit.SECONDS)
    // A root in the body marks the caller as the agent.
    val by = if (body.root != null) "agent" else "person"
    val check = body.check?.trim()?.ifEmpty { null }
    if (by == "agent") controller.findBugs.lines(root, check)
    context.call.sse(controller.findBugs.run(root, test, body.device, wait, check, by), 1_000L) { stream, event ->
      stream.send(event.type, controller.shown(event))
    }
  }
}
