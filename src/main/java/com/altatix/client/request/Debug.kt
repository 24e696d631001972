/*
 * Request bodies of the debugger: breakpoint lists, holds and options per file, exception stops,
 * muting, evaluation, setting values, stepping and run-to-line.
 */
package com.altatix.client.request

/** The whole breakpoint line list of one workspace file. */
data class BreakpointsRequest(val file: String = "", val lines: List<Int> = emptyList())

/**
 * hold defaults to true, so a body without it sets the hold.
 */
data class BreakpointHoldRequest(val file: String = "", val line: Int = 0, val hold: Boolean = true)

/** [mode] is `pause` or `log`; a `log` breakpoint only records its hit. */
data class BreakpointOptionsRequest(
    val file: String = "",
    val line: Int = 0,
    val mode: String? = null,
    val condition: String? = null,
    val enabled: Boolean? = null,
)

data class DebugMuteRequest(val muted: Boolean = false)

/**
 * Both flags default to false when the body leaves them out.
 */
data class DebugExceptionsRequest(val caught: Boolean = false, val uncaught: Boolean = false)

data class DebugEvaluateRequest(val expression: String = "")

data class DebugSetValueRequest(val setter: String = "", val value: String = "")

data class DebugStepRequest(val action: String = "")

/**
 * line defaults to 0 when the body leaves it out.
 */
data class DebugRunToRequest(val file: String = "", val line: Int = 0)
