/*
 * Values of the tracer and recorder: local processes to pick from, sampling sessions that count
 * functions on stacks, and recordings of calls with an event log addressed by byte offsets and
 * source files per connection. RecordingResponse and RecordingTargetResponse also travel together
 * in RecordingsResponse.
 */
package com.altatix.client.response

data class TracerProcess(val pid: Long, val startedAt: Long, val name: String, val command: String, val user: String?, val jvm: Boolean)

data class TracerProcessesResponse(val processes: List<TracerProcess>, val at: Long)

/** How often a function was on top of a stack ([self]) and anywhere in it ([total]). */
data class TraceFunction(val name: String, val file: String?, val self: Int, val total: Int)

/** What a program must be started with for a launched session to sample it. */
data class TraceLaunch(val env: Map<String, String>)

/** [state] is waiting, sampling or ended; [reason] says why it ended. */
data class TraceSessionResponse(
    val id: String,
    val adapter: String,
    val pid: Long?,
    val state: String,
    val samples: Int,
    val functions: List<TraceFunction>,
    val note: String? = null,
    val reason: String? = null,
    val launch: TraceLaunch? = null,
)

/** [first] and [end] are byte offsets of its event log; [sources] lists each connection's source files. */
data class RecordingResponse(
    val id: String,
    val tag: String?,
    val state: String,
    val targets: List<String>,
    val connections: Int,
    val events: Long,
    val first: Long,
    val end: Long,
    val sources: Map<String, List<String>>,
    val warnings: List<String>,
    val startedAt: Long,
    val endedAt: Long?,
)

data class RecordingTargetResponse(val id: String, val name: String, val running: Boolean)

/** What a program needs in its environment to send its calls to a recording. */
data class RecordingProducerResponse(val recording: String, val env: Map<String, String>, val agent: String)

/**
 * text is nullable, so a source file can be named without its contents.
 */
data class RecordedSourceResponse(val connection: String, val source: Int, val path: String, val text: String?)

/**
 * Each event is a loose map of values; next and total are Ints here, unlike the Long byte offsets
 * of RecordingResponse.
 */
data class RecordingEventsResponse(val events: List<Map<String, Any?>>, val next: Int, val total: Int)
