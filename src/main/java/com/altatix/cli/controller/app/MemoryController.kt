/*
 * Serves process memory readings over HTTP. One shared WatchedSampler polls the sampler on a
 * timer, and its values are turned into JSON text messages. Each websocket subscriber forwards
 * those messages until the socket closes. A POST frees memory and then answers with the sampler's
 * current value.
 */
package com.altatix.cli.controller.app

import com.altatix.client.Json
import com.altatix.http.json
import com.altatix.memory.AppMemory
import com.altatix.memory.AppMemorySampler
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.WatchedSampler
import com.altatix.websocket.awaitClose
import com.altatix.websocket.encodedOnce
import com.altatix.websocket.forward
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow

/**
 * Memory routes: a watch stream (a [WatchedSampler] sampled once per [EVERY_MS]) and a GC trigger.
 * The GC trigger runs [AppMemorySampler.free] first, then returns a fresh sample to the client.
 */
class MemoryController(
  private val sampler: AppMemorySampler = AppMemorySampler(),
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
  everyMs: Long = EVERY_MS,
) {
  private val samples: WatchedSampler<AppMemory> =
    WatchedSampler(scope, everyMs) { sampler.sample() }
  /**
   * Built once per controller, so every watch socket forwards this same Flow rather than
   * serializing each sample for itself.
   */
  private val pushed: Flow<Message> =
    samples.values.encodedOnce {
      Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "memory", "memory" to it)))
    }

  fun register(routes: Route) {
    // The LATEST outbox policy bounds what a slow client can queue.
    routes.socket("/api/system/memory/watch", LATEST) {
      forward(pushed)
      awaitClose()
    }
    routes.post("/api/system/memory/gc") {
      // free runs before now(), so the reply reflects memory after the collection attempt rather
      // than before it.
      sampler.free()
      call.json(samples.now())
    }
  }

  companion object {
    const val EVERY_MS = 2000L
    /**
     * 1L shl 20 is 1,048,576 bytes, and the outbox holds at most 2 messages.
     */
    val LATEST = OutboxPolicy(capacity = 2, maxBytes = 1L shl 20, Overflow.DROP_OLDEST)
  }
}
