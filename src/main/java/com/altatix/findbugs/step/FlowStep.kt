package com.altatix.findbugs.step

/** One step of a flow or spec as its run reported it. */
data class FlowStep(val name: String = "", val status: String = "", val error: String? = null)
