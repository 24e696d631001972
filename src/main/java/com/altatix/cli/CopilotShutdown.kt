package com.altatix.cli

import com.altatix.completion.inline.copilot.CopilotServer
import kotlinx.coroutines.CoroutineScope

/** Shuts down the Copilot server. */
internal class CopilotShutdown(private val server: CopilotServer) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope goes unused; the caller's coroutine suspends until the server closes.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        server.close()
    }
}
