package com.altatix.supercanvas.board

import com.altatix.supercanvas.canvas.model.CanvasDocument

/** A board to draw from [prompt], its nodes placed by [layout]. */
data class BoardRequest(
    val prompt: String = "",
    val title: String = "",
    val layout: String = "flow",
    val model: String? = null,
    val thinking: String? = null,
)

data class Board(val title: String, val layout: String, val document: CanvasDocument)
