/*
 * Values of a warning sweep: the sweep with its units and warnings, each warning at a path, line
 * and column with its own state and an optional edit and reason, and one fix's text before and
 * after.
 */
package com.altatix.client.response

data class SweepWarningResponse(
    val id: String,
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int,
    val message: String,
    val state: String,
    val edit: String? = null,
    val reason: String? = null,
)

/** A sweep over a folder's warnings; [state] is scanning, open, fixing, stopped or failed. */
data class SweepResponse(
    val id: String,
    val at: Long,
    val state: String,
    val scope: String?,
    val units: List<String>,
    val warnings: List<SweepWarningResponse>,
    val reason: String? = null,
)

data class SweepFixResponse(val sweep: String, val path: String, val edit: String, val before: String?, val after: String?)
