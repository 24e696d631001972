/*
 * Serves server-sent event streams from Ktor handlers. sse sets a no-cache header, opens a
 * text/event-stream response and hands the handler an Sse that writes whole events. The Flow
 * overloads collect the events and send each through a callback while a parallel coroutine writes
 * a keep-alive comment every pingMillis, stopping when the flow ends. As in Http, each
 * plain-function twin carries a @JvmName to avoid clashing with the extension it wraps.
 */
package com.altatix.http

import com.altatix.client.Json
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondTextWriter
import java.io.Writer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** How often an event stream sends a comment line, so proxies and browsers keep it open. */
const val SSE_PING_MILLIS = 15_000L

/** One server-sent event stream. Writes are whole events, flushed at once, from any thread. */
class Sse(private val writer: Writer) {
    /**
     * An event is written as optional id, then event name, then one data line, and ends with a
     * blank line.
     */
    fun send(event: String, data: Any?, id: String? = null) = write(buildString {
        id?.let { append("id: ").append(it).append('\n') }
        append("event: ").append(event).append('\n')
        // JSON never holds a raw newline, so the data is one line.
        append("data: ").append(Json.write(data)).append("\n\n")
    })

    /**
     * A line starting with ':' is a comment to event-stream clients; it carries no event.
     */
    fun ping() = write(": ping\n\n")

    /**
     * Locking on this Sse keeps a ping from the ping coroutine from landing in the middle of an
     * event.
     */
    private fun write(text: String) = synchronized(this) {
        writer.write(text)
        // Flushing after each event delivers it at once instead of when the buffer fills.
        writer.flush()
    }
}

/** Each item of an event stream, for handlers that name the stream: `{ sse, item -> }`. */
fun interface SseEach<T> {
    /**
     * A Java-friendly form of the per-item callback, taking the stream as a parameter.
     */
    suspend fun each(sse: Sse, item: T)
}

suspend fun ApplicationCall.sse(block: suspend Sse.() -> Unit) {
    // The header must be set before the response starts, which respondTextWriter does next.
    response.header(HttpHeaders.CacheControl, "no-cache")
    // The response lasts as long as block runs and ends when block returns.
    respondTextWriter(ContentType.Text.EventStream) { block(Sse(this)) }
}

/**
 * Each item is handled with the Sse as receiver, for example { send("update", it) }.
 */
suspend fun <T> ApplicationCall.sse(events: Flow<T>, pingMillis: Long = SSE_PING_MILLIS, each: suspend Sse.(T) -> Unit) =
    sse { stream(this, events, pingMillis, each) }

/**
 * Adapts the SseEach callback to the receiver-style lambda that stream takes.
 */
suspend fun <T> ApplicationCall.sse(events: Flow<T>, pingMillis: Long = SSE_PING_MILLIS, each: SseEach<T>) =
    sse { stream(this, events, pingMillis) { item -> each.each(this, item) } }

/**
 * Renamed because the extension sse(block) compiles to the same JVM signature.
 */
@JvmName("sseOf")
suspend fun sse(call: ApplicationCall, block: suspend (Sse) -> Unit) = call.sse { block(this) }

/**
 * Shares the name sseOf with the overload above; their parameter lists differ, so the JVM keeps
 * them apart.
 */
@JvmName("sseOf")
suspend fun <T> sse(call: ApplicationCall, events: Flow<T>, pingMillis: Long = SSE_PING_MILLIS, each: suspend Sse.(T) -> Unit) =
    call.sse(events, pingMillis, each)

/**
 * Named apart from sseOf because its own extension twin has the same JVM signature.
 */
@JvmName("sseEachOf")
suspend fun <T> sse(call: ApplicationCall, events: Flow<T>, pingMillis: Long = SSE_PING_MILLIS, each: SseEach<T>) =
    call.sse(events, pingMillis, each)

// Sends each event as it comes, with a ping in every quiet stretch; ends when the events end.
private suspend fun <T> stream(sse: Sse, events: Flow<T>, pingMillis: Long, each: suspend Sse.(T) -> Unit) = coroutineScope {
    // The first ping comes one full interval after the stream opens, not at once.
    val pings = launch {
        while (true) {
            delay(pingMillis)
            sse.ping()
        }
    }
    try {
        // Events are handled one at a time, in flow order, on this coroutine.
        events.collect { sse.each(it) }
    } finally {
        // The ping loop never ends by itself. Without this cancel, coroutineScope would wait for
        // it forever and the response would never close.
        pings.cancel()
    }
}
