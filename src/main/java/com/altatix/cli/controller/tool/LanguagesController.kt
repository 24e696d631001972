/*
 * Registers HTTP routes for the toolchain's languages. The list and the update check each return
 * one JSON response. Install and update of the tool named by the path id go through stream
 * instead: it sends each output line as a server-sent event, then ends with one done or failed
 * event.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.response.LanguagesResponse
import com.altatix.http.json
import com.altatix.http.sse
import com.altatix.notification.FailureReason
import com.altatix.toolchain.ToolchainException
import com.altatix.toolchain.ToolchainManager

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import java.util.concurrent.CancellationException

class LanguagesController(private val toolchain: ToolchainManager) {

  fun register(routes: Route) {
    routes.get("/api/languages") {
      call.json(toolchain.languages())
    }
    routes.post("/api/languages/updates") {
      call.json(toolchain.checkUpdates())
    }
    routes.post("/api/languages/tools/{id}/install") {
      val id = call.parameters["id"].orEmpty()
      call.stream { emit -> toolchain.install(id, emit) }
    }
    routes.post("/api/languages/tools/{id}/update") {
      val id = call.parameters["id"].orEmpty()
      call.stream { emit -> toolchain.update(id, emit) }
    }
  }

  /** Streams one install/update: `line` per output, then `done` with the resulting languages or `failed` with a message. */
  private suspend fun ApplicationCall.stream(work: suspend (emit: suspend (String) -> Unit) -> LanguagesResponse) = sse(this) { stream ->
    try {
      // Each output line is forwarded as a line event while the work runs, so all of them reach
      // the client before done.
      val response = work { line -> stream.send("line", mapOf("type" to "line", "text" to line)) }
      stream.send("done", mapOf("type" to "done", "languages" to response))
    } catch (e: CancellationException) {
      // Caught before the broader catches below, so cancellation ends the coroutine instead of
      // being reported as a failed event.
      throw e
    } catch (e: ToolchainException) {
      // runCatching drops an error raised by this send itself, so it does not escape the handler.
      runCatching { stream.send("failed", mapOf("type" to "failed", "message" to e.message)) }
    } catch (e: Exception) {
      runCatching { stream.send("failed", mapOf("type" to "failed", "message" to FailureReason.of(e, "It did not finish."))) }
    }
  }
}
