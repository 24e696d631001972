package com.altatix.cli.controller.explain

/**
 * Request body for the direct-mode explain stream: the goal, the picked
 * [refs] and optional [model], [thinking], [view] and [symbol] settings.
 */
data class DirectStreamRequest(
    val goal: String = "",
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val view: String? = null,
    val symbol: String? = null,
)
