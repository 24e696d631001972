package com.altatix.cli

import com.altatix.agentreplay.ReplayHandover

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

import java.util.concurrent.CancellationException

/**
 * Absorbs each replay handover into its agent session; if that is not taken and the replay setup
 * says to always connect, connects the handed-over recording as a session instead. Failures are
 * swallowed unless the collecting coroutine itself was cancelled.
 */
class ReplayHandoverCollector(private val app: App) :
    FlowCollector<ReplayHandover> {
    override suspend fun emit(value: ReplayHandover) {
        try {
            val absorbed = app.agentSessions.absorb(value.agentTab, value.sessionId, value.steps)
            if (!absorbed) {
                val setup = app.replay.setup()
                if (setup.alwaysConnect) {
                    // The connection uses the handover fetched by recording id, not the incoming
                    // value.
                    val all = app.replay.handover(value.recording.id)
                    app.agentSessions.connect(
                        all.agentTab,
                        all.sessionId,
                        all.recording.title,
                        all.model,
                        all.steps,
                    )
                }
            }
        } catch (e: Throwable) {
            // ensureActive rethrows only if this coroutine was cancelled; a CancellationException
            // from a call while the context is still active is swallowed.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
        }
    }
}
