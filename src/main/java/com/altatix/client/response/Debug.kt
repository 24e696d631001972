/*
 * Wire types of the debugger: sessions, breakpoints, stopped threads with their frames, variables
 * reached by ref, and recordings of breakpoint hits.
 */
package com.altatix.client.response

/** A JVM the debugger holds; [id] is the run id (a second JVM of the run gets `runId.2` …). */
data class DebugSessionResponse(val id: String, val runId: String, val name: String, val state: String)

/**
 * Without values a breakpoint is enabled and holding, in pause mode with no condition.
 */
data class BreakpointResponse(
    val file: String,
    val line: Int,
    val hold: Boolean = true,
    val mode: String = "pause",
    val condition: String? = null,
    val enabled: Boolean = true,
)

/**
 * file is nullable, so a frame may have no source file.
 */
data class FrameResponse(val id: String, val function: String, val file: String?, val line: Int)

/** A stopped thread; [reason] is breakpoint, step, exception or pause. */
data class PausedResponse(
    val id: String,
    val session: String,
    val thread: String,
    val reason: String,
    val frames: List<FrameResponse>,
    val exception: String? = null,
)

/** [ref] names its children for /variables/{ref}; [setter] is what /set-value takes. */
data class VariableResponse(val name: String, val value: String, val type: String, val ref: String?, val setter: String?)

/** A hit of a breakpoint as it was recorded: where, and the locals then. */
data class DebugSnapshot(val at: Long, val file: String?, val line: Int, val function: String?, val symbol: String?, val locals: Map<String, String>)

/** The hits of one session, with the one a reader steps to at [position]. */
data class DebugRecordingResponse(
    val id: String,
    val session: String,
    val name: String,
    val startedAt: Long,
    val endedAt: Long?,
    val position: Int,
    val snapshots: List<DebugSnapshot>,
)
