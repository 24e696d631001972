/*
 * Opens an X-Ray connection by name. That connection pages trace ids with summaries, fetches
 * segment documents with traces and lists services for a time window, and it is AutoCloseable.
 */
package com.altatix.observability.xray

import com.altatix.client.observability.XRayService

data class XRaySummaries(val ids: List<String>, val next: String?)

/** A trace with its segment documents as X-Ray gives them (JSON text). */
data class XRayDocument(val id: String, val segments: List<String>)

fun interface XRayConnections {
    suspend fun open(connection: String): XRayConnection
}

interface XRayConnection : AutoCloseable {
    suspend fun summaries(region: String?, fromMs: Long, toMs: Long, filter: String?, next: String?): XRaySummaries
    suspend fun traces(region: String?, ids: List<String>): List<XRayDocument>
    suspend fun services(region: String?, fromMs: Long, toMs: Long): List<XRayService>
    override fun close()
}
