package com.altatix.supercanvas.intent

data class IntentRequest(val text: String = "", val model: String? = null)

/** What the reader asked for: a board, a page or a scene. */
data class Intent(val kind: String, val goal: String)
