/*
 * The page writer compose calls, and the requests for composing a page and revising a drawn board.
 */
package com.altatix.supercanvas.compose

import com.altatix.supercanvas.canvas.model.CanvasDocument

/** Writes a page about [about] toward [goal]; null when none came of it. */
interface PageWriter {
    suspend fun write(goal: String, about: String): String?
}

data class ComposeRequest(val goal: String = "", val about: String = "")

/** The change [ask]ed of a drawn board. */
data class ReviseRequest(val ask: String = "", val document: CanvasDocument = CanvasDocument(), val layout: String = "flow", val model: String? = null, val thinking: String? = null)
