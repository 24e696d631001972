package com.altatix.cli.runner

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Finds the local URL at which an app started by runs answers. */
class RunnerAppLauncher {

    /**
     * Probes the known URLs and the local URLs printed by the runs until one passes [app],
     * and returns it normalized; returns null once all runs have ended without one.
     */
    suspend fun ready(
        origin: String,
        ids: List<String>,
        also: List<String>,
        app: suspend (String) -> Boolean,
    ): String? = coroutineScope {
        val result = CompletableDeferred<String?>()
        // Insertion order probes origin first, then also, then printed URLs; repeats are dropped.
        val seedUrls = linkedSetOf(origin)
        seedUrls.addAll(also)
        val jobs =
            ids.map { id ->
                launch { watchServedUrl(id, seedUrls, app, result) }
            } + launch {
                runner.runs
                    .first { runs -> ids.all { id -> runs.find { it.id == id }?.state in ENDED } }
                // Has no effect if a URL already completed result; only the first complete counts.
                result.complete(null)
            }
        seedUrls.firstOrNull { app(it) }?.let { result.complete(it) }
        val url = result.await()
        // coroutineScope waits for its children, and the follow collects never end on their own,
        // so they must be cancelled here.
        jobs.forEach { it.cancel() }
        url?.let { normalized(it) }
    }

    private suspend fun watchServedUrl(
        runId: String,
        seedUrls: LinkedHashSet<String>,
        app: suspend (String) -> Boolean,
        result: CompletableDeferred<String?>,
    ) {
        runner.follow(runId).collect { page ->
            page.events.forEach { event ->
                LOCAL_URL.findAll(event.text).forEach { seedUrls.add(it.value.trimEnd('/', '.')) }
            }
            seedUrls.firstOrNull { app(it) }?.let { result.complete(it) }
        }
    }
}
