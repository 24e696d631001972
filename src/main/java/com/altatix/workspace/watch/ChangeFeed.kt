package com.altatix.workspace.watch

import com.altatix.client.response.ChangesResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** The recent batches of changed files, numbered, so a reader can pick up after the last it saw. */
class ChangeFeed {
    private val recent = MutableStateFlow<List<ChangesResponse>>(emptyList())

    /** The number of the last batch; 0 before the first. */
    val position: Long get() = recent.value.lastOrNull()?.position ?: 0

    fun publish(root: String, files: List<String>) = synchronized(this) {
        recent.value = (recent.value + ChangesResponse(position + 1, root, files)).takeLast(KEPT)
    }

    /** The batches after [after], then each new one as it comes. */
    fun follow(after: Long): Flow<ChangesResponse> = flow {
        var last = after
        recent.collect { batches ->
            batches.filter { it.position > last }.forEach {
                emit(it)
                last = it.position
            }
        }
    }

    private companion object {
        const val KEPT = 500
    }
}
