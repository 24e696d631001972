package com.altatix.cli.controller.review

import com.altatix.findbugs.WebEngine
import com.altatix.http.Sse
import com.altatix.notification.FailureReason
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException

/** Runs the one-time install over the stream, reporting progress and the outcome. */
class FindBugsInstallHandler(
  private val controller: FindBugsController,
  private val id: String,
  private val web: WebEngine,
  private val context: RoutingContext,
) {
  suspend operator fun invoke(stream: Sse) {
    val needs = try {
      controller.setup.install(id, web) { progress ->
        stream.send("progress", mapOf("type" to "progress", "done" to progress.done, "total" to progress.total))
      }
    } catch (e: CancellationException) {
      // Rethrown so that cancellation ends the stream instead of being reported as a failed
      // install.
      throw e
    } catch (e: Exception) {
      // Reporting the failure is best effort: a broken stream must not throw here.
      context.runCatching {
        stream.send("failed", mapOf("type" to "failed", "message" to FailureReason.of(e, "It could not be installed.")))
      }
      // After a failure no done event is sent, so the client sees only failed.
      return
    }
    // Sent only when install returns normally.
    stream.send("done", mapOf("type" to "done", "needs" to needs))
  }
}
