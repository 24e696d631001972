/*
 * Adapts a cloud X-Ray reader to XRayConnections: open gets one reader per connection name and
 * returns a connection that forwards each call to it, turning epoch-millisecond bounds into
 * Instants and reader results into observability types. Every call except close runs inside
 * refused, and so does obtaining the reader.
 */
package com.altatix.cli.observe

import com.altatix.client.observability.XRayService
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.xray.XRayReader
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.xray.XRayConnection
import com.altatix.observability.xray.XRayConnections
import com.altatix.observability.xray.XRayDocument
import com.altatix.observability.xray.XRaySummaries
import java.time.Instant

/**
 * Reaches AWS X-Ray through the [CloudManager]. Every [CloudException] is converted into
 * [ObservationRefusal].
 */
class CloudXRayConnections(private val cloud: CloudManager) : XRayConnections {

    override suspend fun open(connection: String): XRayConnection {
        // If the reader cannot be obtained, open throws the refusal and returns no connection.
        val reader = refused { cloud.xray(connection) }
        return object : XRayConnection {
            override suspend fun summaries(
                region: String?,
                fromMs: Long,
                toMs: Long,
                filter: String?,
                next: String?,
            ): XRaySummaries = refused {
                reader.traceSummaries(
                    region = region,
                    from = Instant.ofEpochMilli(fromMs),
                    to = Instant.ofEpochMilli(toMs),
                    filter = filter,
                    next = next,
                ).let { XRaySummaries(ids = it.ids, next = it.next) }
            }

            override suspend fun traces(region: String?, ids: List<String>): List<XRayDocument> = refused {
                reader.traces(region, ids).traces.map { XRayDocument(id = it.id, segments = it.segments) }
            }

            override suspend fun services(region: String?, fromMs: Long, toMs: Long): List<XRayService> =
                refused {
                    reader.serviceGraph(region, Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs))
                }

            /**
             * close is not wrapped in refused, so a CloudException thrown while closing the reader
             * is passed on unconverted.
             */
            override fun close() = reader.close()
        }
    }

    /**
     * Inline, so work can suspend when called from the suspend members. Only CloudException is
     * caught; any other exception passes through unchanged.
     */
    private inline fun <T> refused(work: () -> T): T = try {
        work()
    } catch (e: CloudException) {
        throw ObservationRefusal(e.status, e.message)
    }
}
