/*
 * Keeps stress plans and run reports as JSON files and runs load tests from this JVM. run first
 * checks the run, then launches one coroutine per virtual user that cycles through the prepared
 * requests until the time or the request cap runs out. Meanwhile a ticker sends the figures every
 * second, and when all users finish a report is saved and sent. Plan and report writes share one
 * lock, and every target must resolve only to loopback addresses.
 */
package com.altatix.stresstest

import com.altatix.apiclient.ApiClientException
import com.altatix.assistant.JsonFiles
import com.altatix.client.stresstest.StressEvent
import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressReport
import com.altatix.client.stresstest.StressRun
import com.altatix.client.stresstest.StressStats
import com.altatix.client.stresstest.StressTarget
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * Load tests run by an engine in this JVM: virtual users send the plan's requests in turn. Only
 * loopback targets are loaded, so a stress test never reaches another machine.
 */
class StressTestManager(dir: Path, private val source: RequestSource) {
    private val files = JsonFiles(dir)
    /**
     * The 5-second timeout bounds connecting only; a slow reply is measured, not cut off.
     */
    private val http = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(5)).build()
    private val lock = Any()

    fun engine(): Map<String, Any> = mapOf(
        "engine" to "jvm", "ready" to true, "cores" to Runtime.getRuntime().availableProcessors(),
        "maxUsers" to MAX_USERS, "maxSeconds" to MAX_SECONDS, "loopbackOnly" to true,
    )

    fun plans(): List<StressPlanDocument> = files.read(PLANS, object : TypeReference<List<StressPlanDocument>>() {}) { emptyList() }

    fun savePlan(plan: StressPlanDocument): StressPlanDocument = synchronized(lock) {
        if (plan.name.isBlank()) throw StressTestException(400, "A plan needs a name.")
        // A missing or blank id gets a new UUID. A known id replaces that plan, which then moves
        // to the end of the list.
        val saved = plan.copy(id = plan.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(), savedAt = System.currentTimeMillis())
        files.write(PLANS, plans().filter { it.id != saved.id } + saved)
        saved
    }

    fun deletePlan(id: String) = synchronized(lock) {
        val plans = plans()
        // An unknown id is a 404, and nothing is written.
        if (plans.none { it.id == id }) throw StressTestException(404, "There is no stress plan $id.")
        files.write(PLANS, plans.filter { it.id != id })
    }

    fun runs(): List<StressReport> = files.read(RUNS, object : TypeReference<List<StressReport>>() {}) { emptyList() }

    fun clearRuns() = synchronized(lock) { files.write(RUNS, emptyList<StressReport>()) }

    /** The requests a run would send, prepared and checked. */
    suspend fun targets(run: StressRun): List<StressTarget> {
        if (run.requests.isEmpty()) throw StressTestException(400, "Add a request to load.")
        // Each request is prepared by source, and loopback throws at the first one that is not on
        // this machine.
        return run.requests.map { source.prepare(it) }.map { StressTarget(it.method, it.url).also { t -> loopback(t.url) } }
    }

    /** Runs the load, with a "tick" of the figures each second and a saved report at the end. */
    fun run(run: StressRun): Flow<StressEvent> = channelFlow {
        // The stream has begun by now, so a refusal is an "error" event rather than a status.
        val prepared = try {
            if (run.users !in 1..MAX_USERS) throw StressTestException(400, "Users must be 1 to $MAX_USERS.")
            if (run.seconds !in 1..MAX_SECONDS) throw StressTestException(400, "Seconds must be 1 to $MAX_SECONDS.")
            // targets is called for its checks; its result is dropped, and each request is
            // prepared again as an HTTP request below.
            targets(run)
            run.requests.map { source.prepare(it).http() }
        } catch (e: RuntimeException) {
            // Only StressTestException and ApiClientException become an error event; any other
            // exception is rethrown and ends the flow.
            if (e !is StressTestException && e !is ApiClientException) throw e
            send(StressEvent("error", message = e.message))
            return@channelFlow
        }
        val startedAt = System.currentTimeMillis()
        val until = startedAt + run.seconds * 1000L
        // Latencies in milliseconds, shared by all user coroutines, so the list is synchronized
        // and copied under its lock for figures.
        val millis = Collections.synchronizedList(mutableListOf<Long>())
        val statuses = java.util.concurrent.ConcurrentHashMap<String, Int>()
        val failed = AtomicInteger()
        val sent = AtomicInteger()
        fun stats() = figures(synchronized(millis) { millis.toList() }, failed.get(), System.currentTimeMillis() - startedAt)
        send(StressEvent("start"))
        val users = (1..run.users).map {
            launch(Dispatchers.IO) {
                var i = 0
                // A user stops at the deadline, on cancellation, or once the shared cap is used
                // up. sent counts claims only when maxRequests is set: with maxRequests 10, the
                // eleventh getAndIncrement sees 10 and stops that user.
                while (isActive && System.currentTimeMillis() < until && (run.maxRequests == null || sent.getAndIncrement() < run.maxRequests)) {
                    // Every user starts at the first request and cycles through the plan in turn:
                    // with 3 requests, the fourth send is the first one again.
                    val request = prepared[i++ % prepared.size]
                    val started = System.nanoTime()
                    val status = try {
                        // The body is discarded, and any exception counts as status "error"
                        // instead of ending the user.
                        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await().statusCode().toString()
                    } catch (e: Exception) {
                        "error"
                    }
                    // Failed sends add their time too, so they count in sent and in the mean.
                    millis += (System.nanoTime() - started) / 1_000_000
                    // Status 400 and above counts as failed, as does "error".
                    if (status == "error" || status.toInt() >= 400) failed.incrementAndGet()
                    statuses.merge(status, 1, Int::plus)
                }
            }
        }
        // The ticker runs in the flow's scope until it is cancelled, and its figures divide by the
        // time elapsed since start.
        val ticker = launch {
            while (true) {
                delay(1000)
                send(StressEvent("tick", stats()))
            }
        }
        users.forEach { it.join() }
        ticker.cancel()
        val report = StressReport(UUID.randomUUID().toString(), run.name, startedAt, System.currentTimeMillis(), stats(), statuses.toMap())
        // The newest report goes first, and only the 50 latest are kept.
        synchronized(lock) { files.write(RUNS, (listOf(report) + runs()).take(KEPT_RUNS)) }
        send(StressEvent("done", report.stats, report))
    }

    private fun figures(millis: List<Long>, failed: Int, elapsed: Long): StressStats {
        // p95 takes index (n-1)*95/100 of the sorted list, so 20 latencies give index 18. The mean
        // is integer division, and perSecond divides by at least 1 ms.
        val sorted = millis.sorted()
        return StressStats(
            sent = sorted.size, failed = failed,
            meanMillis = if (sorted.isEmpty()) 0 else sorted.sum() / sorted.size,
            p95Millis = if (sorted.isEmpty()) 0 else sorted[((sorted.size - 1) * 95) / 100],
            perSecond = sorted.size * 1000.0 / elapsed.coerceAtLeast(1),
        )
    }

    private fun loopback(url: String) {
        // A URL that cannot be parsed, or has no host, is a 400.
        val host = runCatching { URI.create(url).host }.getOrNull()
            ?: throw StressTestException(400, "This is not a URL: $url")
        // IPv6 brackets are stripped before the lookup. A host that does not resolve gives no
        // addresses and is refused, and every resolved address must be loopback, so a name that
        // also resolves elsewhere is refused.
        val addresses = runCatching { InetAddress.getAllByName(host.removePrefix("[").removeSuffix("]")).toList() }.getOrDefault(emptyList())
        if (addresses.isEmpty() || !addresses.all { it.isLoopbackAddress }) {
            throw StressTestException(403, "Stress tests load only this machine; $host is not a loopback host.")
        }
    }

    private companion object {
        const val PLANS = "plans.json"
        const val RUNS = "runs.json"
        const val MAX_USERS = 200
        const val MAX_SECONDS = 600
        const val KEPT_RUNS = 50
    }
}
