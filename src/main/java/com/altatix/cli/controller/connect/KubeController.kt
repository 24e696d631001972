package com.altatix.cli.controller.connect

import com.altatix.client.Json
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.cloud.CloudException
import com.altatix.cloud.kube.KubeManager
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map

// Kubernetes routes: contexts, describe, EKS contexts and pod logs over HTTP,
// plus sockets that follow a pod's log and watch a listing.
class KubeController(
  private val kube: KubeManager,
) {
  fun register(routes: Route) {
    routes.get("/api/cloud/kube/contexts") {
      call.json(kube.contexts())
    }

    routes.post("/api/cloud/kube/describe") {
      val request = call.body<KubeDescribeRequest>(4000)
      call.json(kube.describe(request))
    }

    routes.post("/api/cloud/kube/eks") {
      val request = call.body<KubeAddEksRequest>(2000)
      call.json(kube.addEks(request))
    }

    routes.post("/api/cloud/kube/logs") {
      val request = call.body<KubeLogsRequest>(4000)
      call.json(kube.logs(request))
    }

    // Follows a container's log. Every event carries the cursor it starts at, and each
    // page says where the next one begins; failures come back as a `stderr` line.
    routes.socket("/api/cloud/kube/logs/stream", FOLLOW) {
      val q = call.request.queryParameters
      val context = q["context"].orEmpty()
      val namespace = q["namespace"].orEmpty()
      val pod = q["pod"].orEmpty()
      val container = q["container"].orEmpty()
      // Every parameter is required, so the socket closes before any frame is sent when one is
      // missing or blank.
      if (listOf(context, namespace, pod, container).any { it.isBlank() }) {
        close(CloseReason.Codes.CANNOT_ACCEPT, "Say which context, namespace, pod and container.")
        return@socket
      }
      // A blank profile becomes null, the same as leaving it out.
      val profile = q["profile"].orEmpty().ifBlank { null }
      // A missing or non-numeric `after` starts the count at 0, which is treated as a fresh start.
      var cursor = q["after"]?.toLongOrNull() ?: 0L
      // A cursor is enough to know where to go, so the tail only reaches back on a fresh start.
      val tail = if (cursor > 0L) 0 else q["tail"]?.toIntOrNull() ?: 300
      // The start frame tells the client which cursor the first event will carry, before any
      // output arrives.
      send(Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "start", "end" to cursor))))
      try {
        kube.follow(context, namespace, pod, container, tail, profile).collect { batch ->
          val events =
            batch.map { line ->
              val part = "${line.text}\n"
              // Each event records the cursor where its text starts, before the cursor moves past
              // it.
              val event =
                mapOf(
                  "cursor" to cursor,
                  "at" to line.at,
                  "stream" to "stdout",
                  "text" to part,
                  "droppedBytes" to 0,
                )
              // The cursor advances by the text's length in characters, newline included. From
              // cursor 0, the lines "ab" and "cde" start at 0 and 3, and the page's next is 7.
              cursor += part.length
              event
            }
          send(
            Message.Text(
              Json.mapper.writeValueAsBytes(
                mapOf("type" to "output", "page" to mapOf("events" to events, "next" to cursor, "missing" to false)),
              ),
            ),
          )
        }
        // The end frame is sent only after the log flow completes without a CloudException.
        send(Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "end"))))
      } catch (e: CloudException) {
        // Report the failure as a stderr line, then end the stream.
        send(
          Message.Text(
            Json.mapper.writeValueAsBytes(
              mapOf(
                "type" to "output",
                "page" to
                  mapOf(
                    "events" to
                      listOf(
                        mapOf(
                          "cursor" to cursor,
                          "at" to System.currentTimeMillis(),
                          "stream" to "stderr",
                          "text" to "${e.message}\n",
                          "droppedBytes" to 0,
                        ),
                      ),
                    "next" to cursor + e.message.length + 1,
                    "missing" to false,
                  ),
              ),
            ),
          ),
        )
        // An end frame also follows the error line, so the client receives `end` on failure as
        // well as on success.
        send(Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "end"))))
      }
    }

    // Streams listings of one kind in one context while the socket is open.
    routes.socket("/api/cloud/kube/watch", LIVE) {
      val q = call.request.queryParameters
      val context = q["context"]
      val kind = q["kind"]
      // Context and kind are required, while a blank namespace or profile is passed on as null.
      if (context.isNullOrBlank() || kind.isNullOrBlank()) {
        close(CloseReason.Codes.CANNOT_ACCEPT, "Say which context and kind.")
        return@socket
      }
      val namespace = q["namespace"].orEmpty().ifBlank { null }
      val profile = q["profile"].orEmpty().ifBlank { null }

      val frames =
        kube.watch(context, kind, namespace, profile).map { list ->
          Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "list", "list" to list)))
        }
      forward(frames)
      // Hold the route open until the socket closes.
      awaitClose()
    }
  }

  /**
   * FOLLOW allows 512 frames or 32 MiB (33,554,432 bytes). LIVE allows 4 frames or 16 MiB.
   */
  companion object {
    // Log output: every line matters, so an overfull outbox closes the socket.
    val FOLLOW = OutboxPolicy(capacity = 512, maxBytes = 32L * 1024 * 1024, overflow = Overflow.CLOSE)

    // The listing replaces itself, so older frames can be dropped.
    val LIVE = OutboxPolicy(capacity = 4, maxBytes = 16L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
  }
}
