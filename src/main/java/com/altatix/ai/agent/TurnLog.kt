/*
 * Records a background turn's events so any number of readers can replay and follow them. emit()
 * appends and bumps a change counter, finish() marks the end and bumps it too, and follow() reads
 * from a position and then waits for the counter to move.
 */
package com.altatix.ai.agent

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/** The events of a turn that runs in the background, numbered from 1, so a reader can pick up after any of them. */
class TurnLog<E> {
    val events = CopyOnWriteArrayList<E>()
    private val changes = MutableStateFlow(0)
    @Volatile var finished = false
        private set

    /** Adds the event [make] builds from its number. */
    fun emit(make: (Int) -> E): Int = synchronized(this) {
        // Under the lock, the number passed to make is the new event's one-based position, and two
        // emits never share one.
        events += make(events.size + 1)
        changes.update { it + 1 }
        events.size
    }

    fun emit(event: E): Int = emit { event }

    fun finish() {
        finished = true
        changes.update { it + 1 }
    }

    /** The events after [after] (all when null), live until the turn ends. */
    fun follow(after: Int?): Flow<Pair<Int, E>> = flow {
        // A negative or null position starts from the first event.
        var sent = after?.coerceAtLeast(0) ?: 0
        while (true) {
            // Read before the events, so an event added meanwhile changes it and is not missed.
            val seen = changes.value
            while (sent < events.size) {
                sent++
                emit(sent to events[sent - 1])
            }
            // finish() sets the flag before bumping the counter, so a reader woken by that bump
            // sees it.
            if (finished && sent >= events.size) break
            // Suspends until the counter differs from the value read before the events were sent.
            changes.first { it != seen }
        }
    }
}
