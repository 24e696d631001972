/*
 * Spares repeated work when many sockets watch one source: encodedOnce reuses the last encoding,
 * and WatchedSampler runs its sampling loop only while someone collects.
 */
package com.altatix.websocket

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.withTimeoutOrNull

/** Each value is encoded once, however many sockets forward it. */
fun <T> Flow<T>.encodedOnce(encode: (T) -> Message): Flow<Message> {
    // Only the latest value is kept, compared by identity, so an equal but distinct value is
    // encoded again.
    val last = AtomicReference<Pair<T, Message>?>(null)
    return map { value ->
        last.get()?.takeIf { it.first === value }?.second ?: encode(value).also { last.set(value to it) }
    }
}

@JvmName("encodedOnceOf")
fun <T> encodedOnce(values: Flow<T>, encode: (T) -> Message): Flow<Message> = values.encodedOnce(encode)

/**
 * Samples every [everyMs] while anyone watches [values], and not at all otherwise; every watcher
 * shares the same samples. [poke] samples again at once.
 */
class WatchedSampler<T>(scope: CoroutineScope, everyMs: Long, private val sample: suspend () -> T) {
    // Conflated, so several pokes between samples cause one early sample.
    private val pokes = Channel<Unit>(Channel.CONFLATED)

    // WhileSubscribed(0, 0) stops the loop when the last watcher leaves and drops the replayed
    // sample, so a new watcher starts a fresh one.
    val values: Flow<T> = flow {
        while (true) {
            emit(sample())
            withTimeoutOrNull(everyMs) { pokes.receive() }
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed(0, 0), replay = 1)

    suspend fun now(): T = sample()

    fun poke() {
        pokes.trySend(Unit)
    }
}
