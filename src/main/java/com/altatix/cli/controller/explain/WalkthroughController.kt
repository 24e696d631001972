/*
 * Exposes HTTP routes on a Ktor Route that pass query parameters or JSON bodies to
 * WalkthroughManager and return its results as JSON. When a lookup returns null, the route throws
 * a WorkspaceException with status 404. The walkthrough POST streams its results as server-sent
 * events instead. It sends a ping after five quiet seconds, and a failed write marks the client
 * gone so the explainer's cancellation check can stop it.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.request.FlowDrawRequest
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import com.altatix.walkthrough.WalkthroughManager
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Diagrams, the call flow, and walkthroughs; the work is done by [WalkthroughManager]. */
class WalkthroughController(private val walkthrough: WalkthroughManager) {

  fun register(routes: Route): Unit = with(routes) {
    get("/api/walkthrough/structure") { call.json(walkthrough.structure(call.query("symbol")) ?: throw WorkspaceException(404, "That function is not in the index")) }
    get("/api/diagram/sequence") {
      val symbol = call.query("symbol")
      // A missing or non-numeric depth falls back to 6, so "abc" gives 6.
      val depth = call.query("depth").toIntOrNull() ?: 6
      call.json(walkthrough.sequence(symbol, depth) ?: throw WorkspaceException(404, "That function is not in the index"))
    }
    get("/api/diagram/entries") { call.json(walkthrough.entries()) }
    get("/api/walkthrough/inputs") { call.json(walkthrough.suggestInputs(call.query("symbol"))) }
    post("/api/diagram/sequence/ai") {
      val request = call.body(FlowDrawRequest::class.java)
      // The route reads symbol, focus and fresh from the body, so an unknown symbol gives the same
      // 404 as the GET routes.
      call.json(walkthrough.drawSequence(request.symbol, request.focus, request.fresh) ?: throw WorkspaceException(404, "That function is not in the index"))
    }
    get("/api/diagram/activity") {
      call.json(walkthrough.activity(call.query("symbol")) ?: throw WorkspaceException(404, "That function is not in the index"))
    }
    get("/api/walkthrough/journey") {
      val journey = walkthrough.journey(call.query("symbol"), call.query("name")) ?: throw WorkspaceException(404, "That function is not in the index")
      call.json(journey)
    }
    post("/api/walkthrough/evaluate") {
      val request = call.body(WalkEvalRequest::class.java)
      call.json(walkthrough.evaluate(request) ?: throw WorkspaceException(404, "That function is not in the index"))
    }
    post("/api/walkthrough") {
      val request = call.body(WalkthroughRequest::class.java)
      call.sse {
        // The flag and timestamp are shared by the isCancelled and emit callbacks below, which is
        // why they are declared outside both.
        val gone = AtomicBoolean(false)
        val lastWrite = AtomicLong(System.nanoTime())
        // Once the stream is marked gone, every later write is skipped. A successful write resets
        // the quiet timer, so pings go out only after silence.
        fun write(block: () -> Unit) {
          if (gone.get()) return
          try { block(); lastWrite.set(System.nanoTime()) } catch (_: IOException) { gone.set(true) }
        }
        // Ping when quiet. A closed connection throws IOException here, which
        // marks the stream gone so the explainer can stop instead of running on.
        walkthrough.explain(request, isCancelled = {
          if (System.nanoTime() - lastWrite.get() > PING_NANOS) write { ping() }
          gone.get()
        }, emit = { event -> write { send(event.type, event) } })
      }
    }
  }

  private companion object {
    /**
     * Five seconds in nanoseconds, matching the System.nanoTime differences it is compared
     * against.
     */
    const val PING_NANOS = 5_000_000_000L
  }
}
