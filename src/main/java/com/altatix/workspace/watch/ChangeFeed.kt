/*
 * Holds the last 500 numbered batches of file changes in a state flow and lets readers follow on
 * from a batch number.
 */
package com.altatix.workspace.watch

import com.altatix.client.response.ChangesResponse
import com.altatix.client.response.FileChangeResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** The recent batches of changed files, numbered, so a reader can pick up after the last it saw. */
class ChangeFeed {
    private val recent = MutableStateFlow<List<ChangesResponse>>(emptyList())

    /** The number of the last batch; 0 before the first. */
    val position: Long get() = recent.value.lastOrNull()?.seq ?: 0

    /**
     * The lock makes reading position and appending one step, so two publishers never take the
     * same number; past KEPT the oldest batches fall off.
     */
    fun publish(changes: List<FileChangeResponse>) = synchronized(this) {
        recent.value = (recent.value + ChangesResponse(position + 1, changes)).takeLast(KEPT)
    }

    /** The batches after [after], then each new one as it comes; the first says reset when some were no longer kept. */
    fun follow(after: Long): Flow<ChangesResponse> = flow {
        var last = after
        recent.collect { batches ->
            batches.filter { it.seq > last }.forEach {
                // A state flow may skip straight to a later list, so batches are picked by number.
                // A gap before the first kept batch is marked reset: with after=10 and 600 the
                // oldest kept, 600 comes with reset and 601 without.
                emit(if (it.seq > last + 1 && it == batches.first()) it.copy(reset = true) else it)
                last = it.seq
            }
        }
    }

    private companion object {
        const val KEPT = 500
    }
}
