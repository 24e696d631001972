/*
 * Shapes of trace capture. A capture starts from local runners, a Kubernetes cluster or AWS X-Ray,
 * gathers CapturedSpan records and is reported as a CaptureResponse. Queries on a capture return
 * TraceSummary pages filtered by TraceQuery. Per-service, per-operation, dependency, timeline and
 * duration views summarize the same spans. DiscoverResponse lists the runners, clusters and AWS
 * entries found, along with any problems met while looking.
 */
package com.altatix.client.observability

/** A run configuration that a capture can listen to. */
data class DiscoveredRunner(val id: String, val name: String, val toolchain: String?)

/** A trace collector inside a cluster: a pod whose log carries OTLP JSON, one export a line. */
data class KubeTraceBackend(val kind: String = "otlp-log", val namespace: String = "default", val service: String = "", val port: Int = 0)

/** Filters of a capture's traces; [after] is the last trace id of the previous page. */
data class TraceQuery(
    val after: String? = null,
    val sourceRef: String? = null,
    val service: String? = null,
    val fromNs: Long? = null,
    val toNs: Long? = null,
    val minDurationNs: Long? = null,
    val hasError: Boolean = false,
)

/** Listens to the runs of [runners] (configuration ids) while the capture lasts. */
data class StartRunnerCapture(val runners: List<String> = emptyList(), val name: String? = null)

/**
 * The default backend has an empty service and port 0, so a body that omits backend names no
 * collector.
 */
data class StartKubeCapture(val context: String = "", val profile: String? = null, val backend: KubeTraceBackend = KubeTraceBackend(), val name: String? = null)

/** Reads X-Ray traces of [connection] in [region] from [lookbackMinutes] before the start on. */
data class StartXrayCapture(val connection: String = "", val region: String? = null, val filter: String? = null, val lookbackMinutes: Long = 15, val name: String? = null)

/** One captured span; times are Unix nanoseconds. */
data class CapturedSpan(
    val traceId: String,
    val spanId: String,
    val parentId: String?,
    val service: String,
    val name: String,
    val kind: String,
    val startNs: Long,
    val endNs: Long,
    val error: Boolean,
    val attributes: Map<String, String> = emptyMap(),
    val sourceRef: String = "",
)

/** [kind] is runner, kube or xray; [state] live or stopped. */
data class CaptureResponse(
    val id: String,
    val root: String,
    val kind: String,
    val name: String,
    val sources: List<String>,
    val state: String,
    val startedAt: Long,
    val stoppedAt: Long? = null,
    val spans: Int = 0,
    val error: String? = null,
)

data class InstrumentationResponse(val id: String, val name: String, val language: String?, val installed: Boolean, val how: String)

/**
 * p50Ms and p95Ms are latency percentiles in milliseconds, while span times are in nanoseconds;
 * for example, 2,500,000 ns is 2.5 ms.
 */
data class ServiceSummary(val name: String, val spans: Int, val traces: Int, val errors: Int, val p50Ms: Double, val p95Ms: Double)

/**
 * services defaults to null, so a summary may come without the list of services the trace touches.
 */
data class TraceSummary(val traceId: String, val name: String, val service: String, val startNs: Long, val durationNs: Long, val spans: Int, val errors: Int, val services: List<String>? = null)

data class TimelineBucket(val startNs: Long, val spans: Int, val errors: Int, val exemplar: String? = null)

/**
 * Keeps both trace and span ids, so a point leads back to the exact span it plots.
 */
data class DurationPoint(val traceId: String, val spanId: String, val name: String, val startNs: Long, val durationNs: Long, val error: Boolean)

/**
 * Percentiles are in milliseconds, as in ServiceSummary.
 */
data class OperationSummary(val name: String, val kind: String, val count: Int, val errors: Int, val p50Ms: Double, val p95Ms: Double)

data class Dependency(val from: String, val to: String, val calls: Int, val errors: Int, val exemplar: String? = null)

data class KubeDiagnosis(val context: String, val reachable: Boolean, val backends: Int, val message: String)

data class DiscoverResponse(val runners: List<DiscoveredRunner>, val clusters: List<String>, val aws: List<String>, val problems: List<String>)
