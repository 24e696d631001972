/*
 * Contract for starting a demo's need in a workspace: the starter launches it, is handed a
 * readiness check to wait on, and reports the outcome as a NeedRun.
 */
package com.altatix.demo.needs

import com.altatix.client.request.DemoNeed
import java.nio.file.Path

/** How starting a need went: the run that serves it, whether it answered, and if not, why. */
data class NeedRun(val id: String?, val ready: Boolean, val detail: String = "")

/** Starts what a demo needs running, such as its API, and waits for [ready]. */
fun interface NeedStarter {
    suspend fun start(need: DemoNeed, workspace: Path, ready: suspend () -> Boolean): NeedRun
}
