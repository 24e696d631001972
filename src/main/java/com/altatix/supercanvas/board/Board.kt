/*
 * The request generate reads, with its defaults, and the titled board it returns.
 */
package com.altatix.supercanvas.board

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class BoardRequest(val prompt: String = "", val layout: String = "flow", val model: String? = null, val thinking: String? = null)

data class Board(val title: String, val layout: String, val document: CanvasDocument)
