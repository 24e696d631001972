package com.altatix.cli.runner

import com.altatix.client.response.RunResponse

/** Best-effort teardown over [runs]. */
private suspend fun RunnerAppLauncher.stopRuns(runs: List<RunResponse>) {
    for (run in runs) {
        try {
            // Catching Throwable includes cancellation, so one failed stop never ends the loop.
            runner.stop(run.id)
        } catch (_: Throwable) {
            // ignore -- best-effort teardown
        }
    }
}
