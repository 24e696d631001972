/*
 * Manages trace captures. Each capture is a live or stopped record in list, with its spans in
 * spans, and both are written through JsonFiles whenever they change. Runner captures are fed by a
 * loopback OTLP receiver whose URL is injected into launch environments. Kubernetes and X-Ray
 * captures are fed by one polling job per capture, which stops the capture on failure. Every
 * change bumps revision, which drives the captures message flow. Queries load spans lazily from
 * disk and hand the analysis to SpanAnalysis.
 */
package com.altatix.observability

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.observability.CaptureResponse
import com.altatix.client.observability.CapturedSpan
import com.altatix.client.observability.DiscoverResponse
import com.altatix.client.observability.InstrumentationResponse
import com.altatix.client.observability.KubeDiagnosis
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXrayCapture
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.XRayService
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.cloud.Cli
import com.altatix.observability.chat.ObserveClusters
import com.altatix.observability.chat.ObserveRunners
import com.altatix.observability.discover.TraceSourceDirectory
import com.altatix.observability.xray.XRayConnections
import com.altatix.websocket.Message
import com.sun.net.httpserver.HttpServer
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/**
 * Captures kept under [data]: the list in captures.json, each capture's spans in spans/<id>.json.
 * Runs send OTLP (JSON from node, protobuf from others) to a loopback receiver; clusters and X-Ray are polled while a capture is live.
 */
class DefaultObservability(
    data: Path,
    private val configurations: suspend (Path) -> List<RunConfigurationResponse>,
    private val runnerIds: suspend (Path) -> Set<String>,
    private val directory: TraceSourceDirectory,
    private val runners: ObserveRunners,
    private val clusters: ObserveClusters,
    private val xray: XRayConnections,
    private val pollMillis: Long = 2_000,
) : Observability {
    private val files = JsonFiles(data)
    /**
     * Poll jobs run on IO under a supervisor, so one failing job does not cancel the others;
     * close() cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A change counter: its value carries no meaning, and collectors react to each new value.
     */
    private val revision = MutableStateFlow(0)
    /**
     * One polling job per capture id; runner captures have none.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Discovery results per root, reused until workspaceChanged clears them or a fresh discovery
     * is asked for.
     */
    private val discovered = ConcurrentHashMap<String, DiscoverResponse>()
    /**
     * Started lazily by endpoint() and stopped by close().
     */
    private var receiver: HttpServer? = null

    // A capture live when the program ended is stopped now: nothing feeds it any more.
    private val list = ConcurrentHashMap(
        files.read(INDEX, LIST) { emptyList() }.associate { c -> c.id to if (c.state == LIVE) c.copy(state = STOPPED, stoppedAt = c.stoppedAt ?: c.startedAt) else c },
    )
    /**
     * Each span list is mutable and is guarded by synchronizing on the list itself. A capture
     * loaded from disk gets its list on its first query.
     */
    private val spans = ConcurrentHashMap<String, MutableList<CapturedSpan>>()
    /**
     * Runner ids whose launches get the Node or Java auto-instrumentation options; stored in
     * instrumented.json.
     */
    private var instrumented: Set<String> = files.read(INSTRUMENTED, IDS) { emptySet() }

    override suspend fun start(root: String, request: StartRunnerCapture): CaptureResponse {
        val folder = folder(root)
        if (request.runners.isEmpty()) throw ObservationRefusal(400, "Choose at least one runner to capture.")
        val known = runnerIds(folder)
        // Every requested runner must exist; the first unknown one is named in the 404.
        request.runners.firstOrNull { it !in known }?.let { throw ObservationRefusal(404, "There is no runner $it to capture.") }
        // The default name joins the chosen runners' names, for example api, web.
        val names = configurations(folder).filter { it.id in request.runners }.map { it.definition.name }
        // Starts the receiver if it is not running yet.
        endpoint()
        return open(root, "runner", request.name ?: names.joinToString(", "), request.runners)
    }

    override suspend fun instrumentation(root: String) = runners.list(folder(root)).filterNot { it.isGroup }.map { r ->
        // A launch cannot be put through opentelemetry-instrument from here: a Python runner's own command must do it.
        val set = if (r.language?.lowercase() == "python") "opentelemetry-instrument" in r.command else r.id in instrumented
        // A runner whose settings include the OTLP endpoint is reported as set either way.
        InstrumentationResponse(r.id, r.name, r.language, set || "OTEL_EXPORTER_OTLP_ENDPOINT" in r.settings, how(r.language))
    }

    override suspend fun install(root: String, id: String): InstrumentationResponse {
        // The runner must be listed, groups excluded, before its id is stored.
        instrumentation(root).firstOrNull { it.id == id } ?: throw ObservationRefusal(404, "There is no runner $id.")
        // Reading, adding and writing happen under one lock, so concurrent installs do not lose
        // ids.
        synchronized(this) { instrumented = instrumented + id; files.write(INSTRUMENTED, instrumented) }
        return instrumentation(root).first { it.id == id }
    }

    override suspend fun kubeBackends(root: String, context: String, profile: String?): List<KubeTraceBackend> {
        // Reads all pods of all namespaces in the chosen context as JSON.
        val pods = Json.mapper.readTree(kubectl(context, profile, "get", "pods", "-A", "-o", "json"))["items"].values()
        // A pod counts as a backend when its name contains otel, collector, jaeger or tempo. The
        // backend's service field holds the pod name, and its port is 0.
        return pods.map { it["metadata"] }.filter { m -> BACKENDS.any { m["name"].asString().contains(it) } }
            .map { KubeTraceBackend("otlp-log", it["namespace"]?.asString() ?: "default", it["name"].asString(), 0) }
    }

    /**
     * With a backend given, only that backend is read. Otherwise every collector pod's logs are
     * read, and the span service names are merged, deduplicated and sorted.
     */
    override suspend fun kubeServices(liveRoot: String, contextName: String, profile: String?, backend: KubeTraceBackend?) =
        (backend?.let { listOf(it) } ?: kubeBackends(liveRoot, contextName, profile))
            .flatMap { kubeSpans(contextName, profile, it) }.map { it.service }.distinct().sorted()

    override suspend fun kubeDiagnose(liveRoot: String, contextName: String, profile: String?, namespace: String?, kind: String?, name: String?): KubeDiagnosis = try {
        // An unknown context gets a diagnosis, not an error.
        if (clusters.contexts().none { it.name == contextName }) KubeDiagnosis(contextName, false, 0, "There is no context $contextName in the kubeconfig.")
        else kubeBackends(liveRoot, contextName, profile).size.let { n ->
            // A named workload is described too, so its state shows beside the collectors.
            val workload = name?.let { "\n" + kubectl(contextName, profile, "describe", kind ?: "pod", it, "-n", namespace ?: "default") }.orEmpty()
            // For example, two pods found gives 2 trace collector(s) found., followed on a new
            // line by the describe output.
            KubeDiagnosis(contextName, true, n, (if (n == 0) "No trace collector pod (otel, collector, jaeger, tempo) runs in the cluster." else "$n trace collector(s) found.") + workload)
        }
    } catch (e: Exception) {
        // Refusals, including every kubectl failure, are rethrown as they are. Other errors become
        // a diagnosis, using the cluster's own explanation when unreadable gives one.
        if (e is ObservationRefusal) throw e
        KubeDiagnosis(contextName, false, 0, clusters.unreadable(e) ?: e.message ?: "The cluster could not be read.")
    }

    override suspend fun startKube(root: String, request: StartKubeCapture): CaptureResponse {
        if (request.backend.service.isBlank()) throw ObservationRefusal(400, "Choose the collector to read.")
        // One read happens before opening, so a context or collector that cannot be read refuses
        // the start and no capture is opened.
        kubeSpans(request.context, request.profile, request.backend)
        val capture = open(root, "kube", request.name ?: request.backend.service, listOf(request.context))
        // Every poll re-reads the whole pod log; add drops spans already kept by trace and span
        // id.
        poll(capture.id) { add(capture.id, kubeSpans(request.context, request.profile, request.backend)) }
        return capture
    }

    override suspend fun xrayServices(liveRoot: String, connectionName: String, region: String): List<XRayService> {
        val now = System.currentTimeMillis()
        // An empty connection name means every AWS connection; otherwise connections are matched
        // by id or by name.
        val connections = directory.awsConnections().filter { connectionName.isEmpty() || it.id == connectionName || it.name == connectionName }
        if (connectionName.isNotEmpty() && connections.isEmpty()) throw ObservationRefusal(404, "There is no AWS connection $connectionName.")
        // The window runs from an hour ago to a minute ahead. An empty region falls back to the
        // connection's first region.
        return connections.flatMap { c ->
            xray.open(c.id).use { it.services(region.ifEmpty { c.regions.firstOrNull() }, now - HOUR, now + MINUTE) }
        }
    }

    override suspend fun startXray(root: String, request: StartXrayCapture): CaptureResponse {
        if (request.connection.isBlank()) throw ObservationRefusal(400, "Choose the AWS connection to read.")
        // Opening and closing once checks the connection before any capture exists.
        xray.open(request.connection).close()
        val capture = open(root, "xray", request.name ?: "X-Ray", listOf(request.connection))
        // Looks back lookbackMinutes from the start: 5 minutes before a start at t gives from = t
        // − 300000 ms.
        val from = capture.startedAt - request.lookbackMinutes * MINUTE
        // Trace ids already fetched. The set is shared by every poll of this capture, so each
        // trace is fetched once.
        val seen = mutableSetOf<String>()
        poll(capture.id) {
            xray.open(request.connection).use { conn ->
                var next: String? = null
                // Pages are followed until no next token is left; each poll starts again from the
                // first page.
                do {
                    // The window's end moves with each page, staying a minute past now.
                    val page = conn.summaries(request.region, from, System.currentTimeMillis() + MINUTE, request.filter, next)
                    val fresh = page.ids.filter { seen.add(it) }
                    add(capture.id, conn.traces(request.region, fresh).flatMap { t -> t.segments.flatMap { XRaySegments.spans(it, request.connection) } })
                    next = page.next
                } while (next != null)
            }
        }
        return capture
    }

    override suspend fun discover(root: String, fresh: Boolean): DiscoverResponse {
        // A cached result is returned unless fresh is asked for.
        if (!fresh) discovered[root]?.let { return it }
        val problems = mutableListOf<String>()
        // A failing source is recorded as a problem and contributes an empty list, so it does not
        // hide the other sources.
        suspend fun <T> read(what: String, work: suspend () -> List<T>) =
            try { work() } catch (e: Exception) { problems += "$what: ${e.message}"; emptyList() }
        // A blank root skips the runner search.
        val found = DiscoverResponse(
            if (root.isBlank()) emptyList() else read("runners") { directory.runners(Path.of(root)) },
            read("clusters") { directory.clusters() }.map { it.name },
            read("AWS") { directory.awsConnections() }.map { it.name },
            problems,
        )
        discovered[root] = found
        return found
    }

    /**
     * Each revision change sends the whole captures list, for every root, as one text message.
     */
    override fun liveCaptures(): Flow<Message> = revision.map { Message.Text(Json.mapper.writeValueAsBytes(mapOf("type" to "captures", "captures" to captures()))) }

    /**
     * The root is ignored: every capture change bumps the same counter.
     */
    override fun revisions(root: String): Flow<Int> = revision

    /**
     * Span counts come from the in-memory list when it is loaded, else from the count stored with
     * the capture. Captures are sorted newest start first.
     */
    override fun captures(root: String?) = list.values.filter { root.isNullOrEmpty() || it.root == root }
        .map { it.copy(spans = spans[it.id]?.let { s -> synchronized(s) { s.size } } ?: it.spans) }.sortedByDescending { it.startedAt }

    override suspend fun stop(root: String, id: String): CaptureResponse {
        val capture = capture(id, root)
        // The poll job is cancelled first; poll rethrows cancellation, so the job does not mark
        // the capture failed.
        jobs.remove(id)?.cancel()
        // A capture that is already stopped keeps its first stop time.
        val stopped = if (capture.state == LIVE) capture.copy(state = STOPPED, stoppedAt = System.currentTimeMillis()) else capture
        list[id] = stopped
        changed(id)
        // Read back through captures() so the span count is current.
        return captures().first { it.id == id }
    }

    override suspend fun delete(root: String, id: String): List<CaptureResponse> {
        // Checks that the capture exists under this root before anything is removed.
        capture(id, root)
        jobs.remove(id)?.cancel()
        list.remove(id)
        spans.remove(id)
        // Only the spans file is deleted here; changed(null) then rewrites just the index.
        files.delete("spans/$id.json")
        changed(null)
        return captures()
    }

    override fun services(id: String, root: String) = SpanAnalysis.services(spansOf(id, root))
    override fun traces(id: String, root: String, exp: Boolean) = SpanAnalysis.traces(spansOf(id, root), exp)
    override fun timeline(id: String, root: String, exp: Boolean) = SpanAnalysis.timeline(spansOf(id, root), exp)
    override fun points(id: String, root: String, service: String, operation: String?, kind: String?) =
        SpanAnalysis.points(spansOf(id, root), service, operation, kind)
    override fun operations(id: String, root: String, service: String) = SpanAnalysis.operations(spansOf(id, root), service)
    override fun dependencies(id: String, root: String, exp: Boolean) = SpanAnalysis.dependencies(spansOf(id, root), exp)
    override fun spans(id: String, trace: String, root: String) = spansOf(id, root).filter { it.traceId == trace }.sortedBy { it.startNs }
    /**
     * The capture is looked up with an empty root, which capture() accepts for any root.
     */
    override fun span(id: String, trace: String, span: String) =
        spansOf(id, "").firstOrNull { it.traceId == trace && it.spanId == span } ?: throw ObservationRefusal(404, "There is no span $span in trace $trace.")

    /**
     * Keeps only services whose name sorts after the given one.
     */
    override fun services(root: String, id: String, after: String?) =
        services(id, root).filter { after == null || it.name > after }
    /**
     * Filters the narrowed traces by the query's optional bounds. Paging resumes after the trace
     * id given in after; an after id that is not present gives an empty page.
     */
    override fun traces(root: String, id: String, query: TraceQuery) =
        SpanAnalysis.traces(narrowed(id, root, query.sourceRef, null), false).filter { t ->
            (query.service == null || t.service == query.service) && (query.fromNs == null || t.startNs >= query.fromNs) &&
                (query.toNs == null || t.startNs <= query.toNs) && (query.minDurationNs == null || t.durationNs >= query.minDurationNs) && (!query.hasError || t.errors > 0)
        }.let { all -> query.after?.let { a -> all.dropWhile { it.traceId != a }.drop(1) } ?: all }
    /**
     * The bucket count is clamped: 0 becomes 1 and 5000 becomes 1000.
     */
    override fun timeline(root: String, id: String, sourceRef: String?, service: String?, buckets: Int) =
        SpanAnalysis.timeline(narrowed(id, root, sourceRef, service), false, buckets.coerceIn(1, 1000))
    override fun points(root: String, id: String, sourceRef: String?, service: String?) =
        SpanAnalysis.points(narrowed(id, root, sourceRef, service), "", null, null)
    /**
     * An empty sourceRef means all sources.
     */
    override fun operations(root: String, id: String, sourceRef: String, service: String) =
        SpanAnalysis.operations(narrowed(id, root, sourceRef.ifEmpty { null }, null), service)
    /**
     * Pages after the span id given in after, in the same way traces pages by trace id.
     */
    override fun spans(root: String, id: String, trace: String, after: String?) =
        spans(id, trace, root).let { all -> after?.let { a -> all.dropWhile { it.spanId != a }.drop(1) } ?: all }

    /**
     * A null filter matches everything.
     */
    private fun narrowed(id: String, root: String, sourceRef: String?, service: String?) =
        spansOf(id, root).filter { (sourceRef == null || it.sourceRef == sourceRef) && (service == null || it.service == service) }

    /** A run of a runner that a live capture listens to sends its traces to that capture. */
    override fun launchEnvironment(configuration: RunConfigurationResponse, env: Map<String, String>): Map<String, String> {
        // The result is env with these entries laid on top; only keys added here override it.
        val added = mutableMapOf<String, String>()
        val toolchain = configuration.definition.toolchain?.lowercase()
        val node = toolchain in NODE
        if (configuration.id in instrumented && node) {
            // An existing NODE_OPTIONS value is kept, and the require is appended after a space.
            added["NODE_OPTIONS"] = ((env["NODE_OPTIONS"]?.let { "$it " } ?: "") + "--require @opentelemetry/auto-instrumentations-node/register")
        }
        if (configuration.id in instrumented && toolchain in JAVA) {
            added["JAVA_TOOL_OPTIONS"] = ((env["JAVA_TOOL_OPTIONS"]?.let { "$it " } ?: "") + "-javaagent:opentelemetry-javaagent.jar")
        }
        // Without a live runner capture listing this runner, only the instrumentation options are
        // added.
        val capture = list.values.firstOrNull { it.state == LIVE && it.kind == "runner" && configuration.id in it.sources } ?: return env + added
        // The path carries the capture id, then the runner id. The receiver takes the part before
        // the first slash as the capture and passes the rest to its span reader.
        added["OTEL_EXPORTER_OTLP_ENDPOINT"] = "${endpoint()}/c/${capture.id}/${configuration.id}"
        // The Java agent and Python's SDK send no JSON.
        added["OTEL_EXPORTER_OTLP_PROTOCOL"] = if (node) "http/json" else "http/protobuf"
        added["OTEL_TRACES_EXPORTER"] = "otlp"
        // A service name already set in env is left alone; otherwise the runner's name is used, or
        // its id when the name is blank.
        if ("OTEL_SERVICE_NAME" !in env) added["OTEL_SERVICE_NAME"] = configuration.definition.name.ifBlank { configuration.id }
        return env + added
    }

    override suspend fun workspaceChanged() = discovered.clear()

    override suspend fun close() {
        // Polls stop first, then the receiver, and finally every loaded span list is written once
        // more.
        scope.cancel()
        // Uses the same lock as endpoint(), so a receiver is never created while it is being
        // stopped.
        synchronized(this) { receiver?.stop(0); receiver = null }
        spans.keys.forEach { save(it) }
    }

    private fun folder(root: String): Path {
        if (root.isBlank()) throw ObservationRefusal(409, "Open a folder first.")
        return Path.of(root)
    }

    @Synchronized
    private fun endpoint(): String {
        // Created on first use and then kept; the same port serves all captures.
        val server = receiver ?: Otlp.receiver { path, spans ->
            val capture = path.substringBefore('/')
            // Spans for a capture that is missing or no longer live are dropped.
            if (list[capture]?.state == LIVE) add(capture, spans(path.substringAfter('/')))
        }.also { receiver = it }
        // Bound to loopback on whatever port the receiver was given.
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun open(root: String, kind: String, name: String, sources: List<String>): CaptureResponse {
        val capture = CaptureResponse(UUID.randomUUID().toString(), root, kind, name, sources, LIVE, System.currentTimeMillis())
        list[capture.id] = capture
        // An empty span list is set up, so the capture shows 0 spans at once.
        spans[capture.id] = mutableListOf()
        changed(capture.id)
        return capture
    }

    /** Reads [work] every poll while the capture is live; a failure is shown on the capture and stops it. */
    private fun poll(id: String, work: suspend () -> Unit) {
        // The job is recorded under the capture id, so stop and delete can cancel it.
        jobs[id] = scope.launch {
            try {
                while (true) {
                    work()
                    // The delay comes after the work, so the first read happens at once.
                    delay(pollMillis)
                }
            } catch (e: Exception) {
                // Cancellation from stop, delete or close is rethrown, leaving the capture's state
                // to the code that cancelled it.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // computeIfPresent leaves a deleted capture deleted.
                list.computeIfPresent(id) { _, c -> c.copy(state = STOPPED, stoppedAt = System.currentTimeMillis(), error = e.message) }
                changed(id)
            }
        }
    }

    private fun add(id: String, found: List<CapturedSpan>) {
        if (found.isEmpty()) return
        // computeIfAbsent gives every caller the same list to lock on.
        val kept = spans.computeIfAbsent(id) { mutableListOf() }
        synchronized(kept) {
            // Duplicates are dropped by trace and span id, both against the spans already kept and
            // within found: a span that appears twice in found is added once.
            val known = kept.mapTo(HashSet()) { it.traceId + "/" + it.spanId }
            kept += found.filter { known.add(it.traceId + "/" + it.spanId) }
        }
        changed(id)
    }

    /**
     * With an id, that capture's spans are written first. The whole index is rewritten every time,
     * and then revision moves.
     */
    private fun changed(id: String?) {
        id?.let { save(it) }
        files.write(INDEX, captures())
        revision.value++
    }

    private fun save(id: String) {
        // A capture whose spans were never loaded is not rewritten.
        val kept = spans[id] ?: return
        files.write("spans/$id.json", synchronized(kept) { kept.toList() })
    }

    /**
     * An empty root accepts a capture of any root; otherwise a capture of another root is reported
     * as missing.
     */
    private fun capture(id: String, root: String): CaptureResponse =
        list[id]?.takeIf { root.isEmpty() || it.root == root } ?: throw ObservationRefusal(404, "There is no capture $id.")

    private fun spansOf(id: String, root: String): List<CapturedSpan> {
        capture(id, root)
        // Spans of a capture from an earlier run are read from disk on the first query and kept in
        // memory after that.
        val kept = spans.computeIfAbsent(id) { files.read("spans/$id.json", SPANS) { emptyList() }.toMutableList() }
        return synchronized(kept) { kept.toList() }
    }

    /**
     * Only log lines starting with { are parsed; a line that fails to parse contributes nothing.
     */
    private suspend fun kubeSpans(context: String, profile: String?, backend: KubeTraceBackend): List<CapturedSpan> =
        kubectl(context, profile, "logs", backend.service, "-n", backend.namespace).lines().filter { it.trimStart().startsWith("{") }
            .flatMap { line -> runCatching { Otlp.spans(Json.mapper.readTree(line), context) }.getOrDefault(emptyList()) }

    private suspend fun kubectl(context: String, profile: String?, vararg args: String): String {
        // Checked before kubectl runs, so a blank context is a 400 rather than a kubectl failure.
        if (context.isBlank()) throw ObservationRefusal(400, "Choose a cluster context.")
        return try {
            // A profile is passed to kubectl as AWS_PROFILE.
            Cli.run(listOf(Cli.kubectl(), "--context", context) + args, profile?.let { mapOf("AWS_PROFILE" to it) } ?: emptyMap())
        } catch (e: Exception) {
            // Every kubectl failure becomes a 502 refusal.
            throw ObservationRefusal(502, clusters.unreadable(e) ?: e.message ?: "kubectl failed.")
        }
    }

    /**
     * The hint shown beside each runner; Kotlin is grouped with Java.
     */
    private fun how(language: String?) = when (language?.lowercase()) {
        in NODE -> "NODE_OPTIONS loads @opentelemetry/auto-instrumentations-node (npm install it in the project)."
        "python" -> "Run it through opentelemetry-instrument (pip install opentelemetry-distro opentelemetry-exporter-otlp)."
        "java", "kotlin" -> "Add -javaagent:opentelemetry-javaagent.jar to JAVA_TOOL_OPTIONS."
        else -> "Use the OpenTelemetry SDK of the language; the run gets OTEL_EXPORTER_OTLP_ENDPOINT."
    }

    private companion object {
        const val INDEX = "captures.json"
        const val INSTRUMENTED = "instrumented.json"
        const val LIVE = "live"
        const val STOPPED = "stopped"
        const val HOUR = 3_600_000L
        // X-Ray takes whole seconds: a window ends a minute on, so a segment of this second is in it.
        const val MINUTE = 60_000L
        /**
         * Toolchain and language names are matched lowercased.
         */
        val NODE = setOf("node", "javascript", "typescript")
        val JAVA = setOf("java", "kotlin")
        /**
         * Pod name fragments that mark a trace collector.
         */
        val BACKENDS = listOf("otel", "collector", "jaeger", "tempo")
        val LIST = object : TypeReference<List<CaptureResponse>>() {}
        val SPANS = object : TypeReference<List<CapturedSpan>>() {}
        val IDS = object : TypeReference<Set<String>>() {}
    }
}
