/*
 * Declares the trace-capture operations: starting captures from a run configuration, a Kubernetes
 * context or X-Ray, then listing, stopping and deleting them, and reading analyses of a capture's
 * spans. Capture-level calls are suspend functions, while the analysis reads return lists
 * directly. Two overload families read the same analyses: one takes the capture id before the
 * root, and the other takes the root first and narrows by source, service, cursor or query. Every
 * id and root is a String, so swapping them still compiles in either family, and argument order
 * has to be checked by hand.
 */
package com.altatix.observability

import com.altatix.client.observability.CaptureResponse
import com.altatix.client.observability.CapturedSpan
import com.altatix.client.observability.Dependency
import com.altatix.client.observability.DiscoverResponse
import com.altatix.client.observability.DurationPoint
import com.altatix.client.observability.InstrumentationResponse
import com.altatix.client.observability.KubeDiagnosis
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXrayCapture
import com.altatix.client.observability.TimelineBucket
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.client.observability.XRayService
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.websocket.Message
import kotlinx.coroutines.flow.Flow

/** Captures of traces from runs, clusters and X-Ray, and what they show. */
interface Observability {
    suspend fun start(root: String, request: StartRunnerCapture): CaptureResponse
    suspend fun instrumentation(root: String): List<InstrumentationResponse>
    suspend fun install(root: String, id: String): InstrumentationResponse
    suspend fun kubeBackends(root: String, context: String, profile: String?): List<KubeTraceBackend>
    /**
     * Takes liveRoot rather than root; backend defaults to null, so callers may leave it out.
     */
    suspend fun kubeServices(liveRoot: String, contextName: String, profile: String?, backend: KubeTraceBackend? = null): List<String>
    /**
     * namespace, kind and name each default to null and can be given independently of one another.
     */
    suspend fun kubeDiagnose(liveRoot: String, contextName: String, profile: String?, namespace: String? = null, kind: String? = null, name: String? = null): KubeDiagnosis
    suspend fun startKube(root: String, request: StartKubeCapture): CaptureResponse
    /**
     * connectionName and region default to empty strings rather than null.
     */
    suspend fun xrayServices(liveRoot: String, connectionName: String = "", region: String = ""): List<XRayService>
    suspend fun startXray(root: String, request: StartXrayCapture): CaptureResponse
    suspend fun discover(root: String, fresh: Boolean): DiscoverResponse
    /**
     * Takes no root, unlike revisions.
     */
    fun liveCaptures(): Flow<Message>
    /** A number that grows with each change of the captures. */
    fun revisions(root: String): Flow<Int>
    /**
     * root is nullable and defaults to null, whereas stop and delete both require one.
     */
    fun captures(root: String? = null): List<CaptureResponse>
    suspend fun stop(root: String, id: String): CaptureResponse
    /**
     * Answers with a list of captures, where stop answers with only the single capture.
     */
    suspend fun delete(root: String, id: String): List<CaptureResponse>
    fun services(id: String, root: String): List<ServiceSummary>
    fun traces(id: String, root: String, exp: Boolean): List<TraceSummary>
    fun timeline(id: String, root: String, exp: Boolean): List<TimelineBucket>
    fun points(id: String, root: String, service: String, operation: String?, kind: String?): List<DurationPoint>
    fun operations(id: String, root: String, service: String): List<OperationSummary>
    fun dependencies(id: String, root: String, exp: Boolean = false): List<Dependency>
    fun spans(id: String, trace: String, root: String): List<CapturedSpan>
    /**
     * Unlike spans, takes no root: a span is addressed by capture id, trace and span id alone.
     */
    fun span(id: String, trace: String, span: String): CapturedSpan

    // Reads narrowed to one source or service; these take root first.
    fun services(root: String, id: String, after: String?): List<ServiceSummary>
    fun traces(root: String, id: String, query: TraceQuery): List<TraceSummary>
    fun timeline(root: String, id: String, sourceRef: String?, service: String?, buckets: Int): List<TimelineBucket>
    fun points(root: String, id: String, sourceRef: String?, service: String?): List<DurationPoint>
    fun operations(root: String, id: String, sourceRef: String, service: String): List<OperationSummary>
    fun spans(root: String, id: String, trace: String, after: String?): List<CapturedSpan>
    /**
     * Not a suspend function; it maps a configuration and an environment map to another string
     * map.
     */
    fun launchEnvironment(configuration: RunConfigurationResponse, env: Map<String, String>): Map<String, String>
    suspend fun workspaceChanged()
    suspend fun close()
}
