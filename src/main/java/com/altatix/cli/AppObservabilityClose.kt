/*
 * Shuts down the wrapped observability, suspending until observability.close returns.
 */
package com.altatix.cli

import com.altatix.observability.DefaultObservability

class AppObservabilityClose(
    private val observability: DefaultObservability,
) {
    suspend fun close() {
        observability.close()
    }
}
