package com.altatix.cli

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Run [read], mapping a failure to null **unless** it is an outer cancellation.
 *
 * A [CancellationException] from [read] is checked against the calling coroutine: [ensureActive]
 * throws if that coroutine was cancelled; otherwise the failure yields `null` like any other.
 */
private suspend inline fun <T> orNullUnlessCancelled(read: () -> T): T? =
    try {
        read()
    } catch (e: Throwable) {
        // A cancellation from inside [read] while this coroutine is still active, such as an inner
        // timeout, still yields null.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        null
    }
