package com.altatix.client.response

/** The recordings and what can be recorded, as the event stream sends them; [revision] counts the changes. */
data class RecordingsResponse(val recordings: List<RecordingResponse>, val targets: List<RecordingTargetResponse>, val revision: Long)

/** How far the code map's module explanations have got. */
data class ExplainStatusResponse(val running: Boolean, val done: Int, val total: Int)
