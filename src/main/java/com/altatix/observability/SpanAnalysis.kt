/*
 * Turns a flat list of captured spans into the summaries the analysis reads return: service and
 * operation statistics, trace summaries, a fixed-width timeline, duration points and
 * service-to-service call edges. Each function only reads its input list, grouping by service,
 * trace, name and kind, or parent link, and a duration is always end minus start.
 */
package com.altatix.observability

import com.altatix.client.observability.CapturedSpan
import com.altatix.client.observability.Dependency
import com.altatix.client.observability.DurationPoint
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.TimelineBucket
import com.altatix.client.observability.TraceSummary

/** What the analysis routes show of a capture's spans. */
internal object SpanAnalysis {
    private val CapturedSpan.duration get() = endNs - startNs

    /**
     * Picks by index without interpolating: with five durations and q 0.95 the index is 4 × 0.95
     * truncated to 3, the fourth smallest. The result is divided by 1e6, and an empty list gives
     * 0.0.
     */
    private fun percentile(spans: List<CapturedSpan>, q: Double): Double {
        val sorted = spans.map { it.duration }.sorted()
        return if (sorted.isEmpty()) 0.0 else sorted[((sorted.size - 1) * q).toInt()] / 1e6
    }

    fun services(spans: List<CapturedSpan>) = spans.groupBy { it.service }.map { (name, s) ->
        ServiceSummary(name, s.size, s.map { it.traceId }.distinct().size, s.count { it.error }, percentile(s, 0.5), percentile(s, 0.95))
    }.sortedBy { it.name }

    /** Newest first; [exp] lists the services each trace passes through. */
    fun traces(spans: List<CapturedSpan>, exp: Boolean) = spans.groupBy { it.traceId }.map { (id, s) ->
        val ids = s.map { it.spanId }.toSet()
        // The root is the earliest span whose parent is absent or lies outside this trace's spans,
        // so a trace captured without its first span still gets a root.
        val root = s.filter { it.parentId == null || it.parentId !in ids }.minBy { it.startNs }
        // Duration runs from the earliest start to the latest end over all the trace's spans, not
        // just the root's; only the 500 newest traces are kept.
        TraceSummary(
            id, root.name, root.service, s.minOf { it.startNs }, s.maxOf { it.endNs } - s.minOf { it.startNs }, s.size, s.count { it.error },
            if (exp) s.map { it.service }.distinct() else null,
        )
    }.sortedByDescending { it.startNs }.take(500)

    /** [count] equal buckets from the first start to the last end; [exp] names the slowest trace of each. */
    fun timeline(spans: List<CapturedSpan>, exp: Boolean, count: Int = 60): List<TimelineBucket> {
        if (spans.isEmpty()) return emptyList()
        val from = spans.minOf { it.startNs }
        // Width is the ceiling of the range over count, at least 1: a range of 125 with 60 buckets
        // gives (125 + 59) / 60 = 3.
        val width = maxOf(1, (spans.maxOf { it.endNs } - from + count - 1) / count)
        // A span falls in the bucket of its start; one starting exactly at the end, say 120 with
        // width 2, would index 60 and is clamped into bucket 59.
        val byBucket = spans.groupBy { ((it.startNs - from) / width).toInt().coerceAtMost(count - 1) }
        return (0 until count).map { i ->
            val s = byBucket[i].orEmpty()
            // Empty buckets are still emitted with zero counts, so any non-empty input yields
            // exactly count entries.
            TimelineBucket(from + i * width, s.size, s.count { it.error }, if (exp) s.maxByOrNull { it.duration }?.traceId else null)
        }
    }

    /**
     * An empty service and a null operation or kind match everything; the 2000 latest by start are
     * kept, oldest first.
     */
    fun points(spans: List<CapturedSpan>, service: String, operation: String?, kind: String?) = spans
        .filter { (service.isEmpty() || it.service == service) && (operation == null || it.name == operation) && (kind == null || it.kind == kind) }
        .sortedBy { it.startNs }.takeLast(2000)
        .map { DurationPoint(it.traceId, it.spanId, it.name, it.startNs, it.duration, it.error) }

    fun operations(spans: List<CapturedSpan>, service: String) = spans.filter { service.isEmpty() || it.service == service }
        .groupBy { it.name to it.kind }
        .map { (key, s) -> OperationSummary(key.first, key.second, s.size, s.count { it.error }, percentile(s, 0.5), percentile(s, 0.95)) }
        .sortedByDescending { it.count }

    /** A call from one service to another is a span whose parent belongs to another service. */
    fun dependencies(spans: List<CapturedSpan>, exp: Boolean): List<Dependency> {
        // Keyed by trace and span id together so equal span ids in different traces never match; a
        // child whose parent is missing from the list forms no edge.
        val byId = spans.associateBy { it.traceId + "/" + it.spanId }
        return spans.mapNotNull { s -> s.parentId?.let { byId[s.traceId + "/" + it] }?.takeIf { it.service != s.service }?.let { it to s } }
            .groupBy { (parent, child) -> parent.service to child.service }
            .map { (edge, calls) ->
                Dependency(edge.first, edge.second, calls.size, calls.count { it.second.error }, if (exp) calls.maxBy { it.second.duration }.second.traceId else null)
            }
    }
}
