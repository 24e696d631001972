/*
 * Answers of the code map: a tour as an ordered list of stops, each a path with its module and a
 * reason, and the reach of a change.
 */
package com.altatix.client.response

data class TourStop(val path: String, val module: String, val why: String)

data class MapTourResponse(val stops: List<TourStop>)

/** What a symbol or a change reaches: the files and functions that call into [changed], and their modules. */
data class ImpactResponse(
    val symbol: String?,
    val changed: List<String>,
    val files: List<String>,
    val functions: List<String>,
    val modules: List<String>,
)
