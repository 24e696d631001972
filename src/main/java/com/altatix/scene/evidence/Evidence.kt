package com.altatix.scene.evidence

import com.altatix.scene.model.Beat

/** The beats whose [Beat.from] and [Beat.to] symbols want the code that joins them. */
data class EvidenceRequest(val beats: List<Beat>)

/** A line where [from] calls [to]. */
data class LinkEvidence(val from: String, val to: String, val file: String, val line: Int, val code: String)
