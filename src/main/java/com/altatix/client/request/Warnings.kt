package com.altatix.client.request

/** A new sweep: warnings under [scope] (a path prefix; blank for all) of [units] (all when empty); [scan] builds first. */
data class SweepOpenRequest(val scope: String? = null, val scan: Boolean = true, val units: List<String> = emptyList())

/** The warnings (ids) to fix; all open ones when empty. */
data class SweepFixRequest(val warnings: List<String> = emptyList())

/** The file whose fix to take back. */
data class SweepUndoRequest(val path: String = "")
