/*
 * Runs WebSocket routes whose handler works inside a Socket scope. send queues a frame under the
 * queue's monitor and signals a conflated channel. One writer coroutine per connection flushes the
 * queue to the session in order, and the policy's frame and byte limits either drop the oldest
 * frames or close the socket. When the handler ends, its launched jobs are cancelled and the
 * channel closed, and the writer either flushes the rest or is cancelled if the session itself is
 * ending.
 */
package com.altatix.websocket

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What a socket does when a slow client lets its outbox fill. */
enum class Overflow { DROP_OLDEST, CLOSE }

/** At most [capacity] frames and [maxBytes] bytes wait for a client; past that, [overflow] decides. */
data class OutboxPolicy(val capacity: Int, val maxBytes: Long, val overflow: Overflow) {
    companion object {
        /**
         * 64 frames and 16L shl 20 = 16,777,216 bytes, closing on overflow.
         */
        val DEFAULT = OutboxPolicy(64, 16L shl 20, Overflow.CLOSE)
    }
}

/** One frame of a socket, either way. */
sealed class Message(val bytes: ByteArray) {
    class Text(bytes: ByteArray) : Message(bytes) {
        constructor(text: String) : this(text.toByteArray())
    }

    class Binary(bytes: ByteArray) : Message(bytes)
}

/**
 * A WebSocket with a bounded outbox. Coroutines launched in it end with the handler, and what is
 * sent goes out in order through one writer.
 */
class Socket internal constructor(
    private val session: DefaultWebSocketServerSession,
    private val policy: OutboxPolicy,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {
    val call: ApplicationCall get() = session.call

    /**
     * Frames other than text and binary are dropped; consumeAsFlow lets this be collected only
     * once.
     */
    val incoming: Flow<Message> = session.incoming.consumeAsFlow().mapNotNull { frame ->
        when (frame) {
            is Frame.Text -> Message.Text(frame.readBytes())
            is Frame.Binary -> Message.Binary(frame.readBytes())
            else -> null
        }
    }

    private val queue = ArrayDeque<Message>()
    /**
     * Byte total of the queue; both are touched only under synchronized(queue).
     */
    private var queued = 0L
    private val ready = Channel<Unit>(Channel.CONFLATED)
    // The writer and a close both flush; one at a time keeps the frames in order.
    private val writing = Mutex()

    suspend fun send(message: Message) {
        val full = synchronized(queue) {
            // Oldest frames are removed until both limits hold, so with 64 queued and DROP_OLDEST
            // one goes and the new one is added; an empty queue always takes the message, even one
            // over maxBytes.
            while (queue.isNotEmpty() && (queue.size >= policy.capacity || queued + message.bytes.size > policy.maxBytes)) {
                if (policy.overflow == Overflow.CLOSE) return@synchronized true
                queued -= queue.removeFirst().bytes.size
            }
            queue.addLast(message)
            queued += message.bytes.size
            false
        }
        // The close is sent outside the monitor because it suspends.
        if (full) session.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "The client fell behind.")) else ready.trySend(Unit)
    }

    /** What is queued goes out before the close. */
    suspend fun close(code: CloseReason.Codes, reason: String) {
        flush()
        session.close(CloseReason(code, reason))
    }

    private suspend fun flush() = writing.withLock {
        try {
            while (true) {
                // Each frame leaves the monitor before sending, so a slow client never blocks
                // send.
                val next = synchronized(queue) { queue.removeFirstOrNull()?.also { queued -= it.bytes.size } } ?: break
                session.outgoing.send(if (next is Message.Binary) Frame.Binary(true, next.bytes) else Frame.Text(true, next.bytes))
            }
        } catch (_: ClosedSendChannelException) {
            // The client is gone; nothing more can be written.
        }
    }

    // Writes the outbox in order until the handler ends, then what is left.
    internal suspend fun drain() {
        // A signal sent before finish is still received after the close, so one last flush runs.
        for (signal in ready) flush()
    }

    internal fun finish() = ready.close()
}

fun Route.socket(path: String, policy: OutboxPolicy = OutboxPolicy.DEFAULT, handler: suspend Socket.() -> Unit) {
    webSocket(path) {
        // A child of the session's job: the session ending cancels the handler's launches, while
        // cancelling work leaves the session and the writer alone.
        val work = Job(coroutineContext[Job])
        val socket = Socket(this, policy, coroutineContext + work)
        val writer = launch { socket.drain() }
        try {
            socket.handler()
        } finally {
            // Stops forwarders the handler launched so nothing more is queued.
            work.cancel()
            socket.finish()
            // A handler that ended on its own lets the last frames go out before the socket closes.
            if (isActive) writer.join() else writer.cancel()
        }
    }
}

/**
 * For Java callers; the same as Route.socket.
 */
@JvmName("socketOf")
fun socket(routes: Route, path: String, policy: OutboxPolicy = OutboxPolicy.DEFAULT, handler: suspend Socket.() -> Unit) =
    routes.socket(path, policy, handler)

/** Sends each message of [source] until the socket ends. */
fun Socket.forward(source: Flow<Message>): Job = launch { source.collect { send(it) } }

@JvmName("forwardOf")
fun forward(socket: Socket, source: Flow<Message>): Job = socket.forward(source)

/** Waits until the client closes the socket, dropping what it sends. */
suspend fun Socket.awaitClose() = incoming.collect {}

@JvmName("awaitCloseOf")
suspend fun awaitClose(socket: Socket) = socket.awaitClose()
