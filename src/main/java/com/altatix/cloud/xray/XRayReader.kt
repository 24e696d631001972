/*
 * Wraps three X-Ray CLI operations, each a single call through the injected function, which takes
 * a region and arguments and returns the parsed JSON. Times are passed as whole epoch seconds.
 * Results are reduced to trace ids with a paging token, raw segment documents per trace, or
 * services with their edges and counts.
 */
package com.altatix.cloud.xray

import com.altatix.client.observability.XRayService
import java.time.Instant
import tools.jackson.databind.JsonNode

data class XRayIds(val ids: List<String>, val next: String?)

data class XRayTrace(val id: String, val segments: List<String>)

data class XRayTraces(val traces: List<XRayTrace>)

/** Reads one connection's X-Ray through [call], which runs an `aws xray` operation in a region. */
class XRayReader internal constructor(private val call: suspend (String?, List<String>) -> JsonNode) : AutoCloseable {

    suspend fun traceSummaries(region: String?, from: Instant, to: Instant, filter: String?, next: String?): XRayIds {
        val args = listOf("get-trace-summaries", "--start-time", "${from.epochSecond}", "--end-time", "${to.epochSecond}") +
            (filter?.takeIf { it.isNotBlank() }?.let { listOf("--filter-expression", it) } ?: emptyList()) +
            (next?.let { listOf("--next-token", it) } ?: emptyList())
        val result = call(region, args)
        return XRayIds(result["TraceSummaries"].values().map { it["Id"].asString() }, result["NextToken"]?.asString())
    }

    suspend fun traces(region: String?, ids: List<String>): XRayTraces {
        // No ids means no CLI call at all.
        if (ids.isEmpty()) return XRayTraces(emptyList())
        val result = call(region, listOf("batch-get-traces", "--trace-ids") + ids)
        return XRayTraces(result["Traces"].values().map { t -> XRayTrace(t["Id"].asString(), t["Segments"].values().map { it["Document"].asString() }) })
    }

    suspend fun serviceGraph(region: String?, from: Instant, to: Instant): List<XRayService> {
        val result = call(region, listOf("get-service-graph", "--start-time", "${from.epochSecond}", "--end-time", "${to.epochSecond}"))
        // Edges name their target by ReferenceId, so ids are first mapped to service names. An
        // edge to an id missing from the graph is dropped.
        val names = result["Services"].associate { it["ReferenceId"].asInt() to it["Name"].asString() }
        return result["Services"].values().map { s ->
            val stats = s["SummaryStatistics"]
            XRayService(
                s["Name"].asString(), s["Type"]?.asString(),
                s["Edges"]?.mapNotNull { names[it["ReferenceId"].asInt()] }.orEmpty(),
                stats?.get("TotalCount")?.asLong() ?: 0, stats?.get("ErrorStatistics")?.get("TotalCount")?.asLong() ?: 0,
            )
        }
    }

    // Each call is its own CLI run, so there is nothing held open.
    override fun close() {}
}
