package com.altatix.cli.runner

import com.altatix.client.response.RunResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Best-effort teardown over [runs] that rethrows once the calling coroutine itself is cancelled. */
private suspend fun RunnerAppLauncher.stopRunsChecked(runs: List<RunResponse>) {
    for (run in runs) {
        try {
            runner.stop(run.id)
        } catch (t: Throwable) {
            // A stop call's own cancellation is swallowed unless this coroutine was cancelled;
            // then ensureActive rethrows and ends teardown.
            if (t is CancellationException) currentCoroutineContext().ensureActive()
            // other failures ignored: teardown is best effort
        }
    }
}
