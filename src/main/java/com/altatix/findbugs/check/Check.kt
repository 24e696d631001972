package com.altatix.findbugs.check

import com.fasterxml.jackson.annotation.JsonProperty

/** Where a line of the plan stands: planned (shown as OPEN) until a run or a skip says otherwise. */
enum class CheckState { @JsonProperty("OPEN") PLANNED, SKIPPED, PASSED, FAILED, BLOCKED }

/** How close to the person a check looks: a unit, parts together, or the running app. */
enum class Level { UNIT, INTEGRATION, UI }

/** One line of a hunt's plan: a change, the level it is checked at and why; [test] names its test once written. */
data class Check(
    val id: String = "",
    val change: String = "",
    val level: Level? = null,
    val why: String = "",
    val test: String? = null,
)
