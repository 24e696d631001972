/*
 * Request bodies of the tracer: attach to a pid, launch through an adapter, start a shell command,
 * or name a session by id. A null intervalMs means no interval was given.
 */
package com.altatix.client.request

/** With [exact], [startedAt] (epoch millis) must be the process's own start, so a reused pid is refused. */
data class TraceAttachRequest(val pid: Long = 0, val startedAt: Long? = null, val intervalMs: Long? = null, val exact: Boolean = false)

data class TraceLaunchRequest(val adapter: String = "", val intervalMs: Long? = null)

/** Starts [target] (a shell command) under [adapter] and samples it. */
data class TraceStartRequest(val adapter: String = "", val target: String = "", val intervalMs: Long? = null, val exact: Boolean = false)

data class TraceSessionRequest(val id: String = "")
