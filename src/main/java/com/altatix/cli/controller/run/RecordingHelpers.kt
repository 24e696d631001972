/*
 * Holds small pieces used by the tracer's recording routes: the request shape and warnings before
 * a recording, the JSON answer for a recorded source, and adapters that link flows to a sampler
 * and to a websocket as JSON text frames.
 */
package com.altatix.cli.controller.run

import com.altatix.client.Json
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.http.json
import com.altatix.websocket.Message
import com.altatix.websocket.WatchedSampler
import io.ktor.server.routing.RoutingContext
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** POST /api/tracer/recordings: the configurations to start and record, and how. */
data class StartRecordingRequest(
    val branches: List<String> = emptyList(),
    val runTargets: List<String> = emptyList(),
    val attach: String? = null,
    val trace: Boolean = true,
    val timeoutMs: Long = 60_000,
)

/** What a recording asked for this way will lack, said before it starts. */
fun generalWarnings(attach: String?, trace: Boolean): List<String> = listOfNotNull(
    attach?.let { "$it is running already; only programs started by the recording send their calls." },
    "Returns are not recorded without trace.".takeUnless { trace },
)

/**
 * Answers a recorded source: its text up to [pageSize] bytes and, with [includeHashes], the
 * SHA-256 of the whole text, so a reader can tell whether the file changed since.
 */
suspend fun RoutingContext.hashSource(value: RecordedSourceResponse, includeHashes: Boolean, pageSize: Int) {
    // The text is measured in UTF-8 bytes, so a cut inside a multi-byte character decodes that
    // character as a replacement character.
    val bytes = value.text?.toByteArray()
    // A negative pageSize shows an empty text.
    val shown = bytes?.let { String(it, 0, minOf(it.size, pageSize.coerceAtLeast(0))) }
    // The hash covers the whole text, not the shown page, and is null when hashes are not asked
    // for or there is no text.
    val hash = bytes?.takeIf { includeHashes }?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }
    // With 10 bytes and pageSize 4, the first 4 bytes are shown and truncated is true; a null text
    // gives a null text and false.
    call.json(
        mapOf(
            "connection" to value.connection, "source" to value.source, "path" to value.path, "text" to shown,
            "truncated" to ((bytes?.size ?: 0) > pageSize), "sha256" to hash,
        ),
    )
}

/** Samples [sampler] again on each value of [pokes]. */
suspend fun pokeWatcher(pokes: Flow<*>, sampler: WatchedSampler<*>) = pokes.collect { sampler.poke() }

/** Sends each value as one JSON text frame. */
class MappedMessageCollector(private val downstream: FlowCollector<Message.Text>) : FlowCollector<Any?> {
    /**
     * Each value, of any type, is serialized by the shared mapper; a serialization failure ends
     * the collection with that exception.
     */
    override suspend fun emit(value: Any?) = downstream.emit(Message.Text(Json.mapper.writeValueAsBytes(value)))
}
