/*
 * Board data as stored and sent: nodes placed by x and y, edges joining node ids, and the requests
 * and replies around boards, assets and scenes told from boards.
 */
package com.altatix.supercanvas.canvas.model

import com.altatix.scene.script.SceneScript

/**
 * Edges point at id; x and y are 0 unless a layout or scene import sets them.
 */
data class CanvasNode(val id: String = "", val kind: String = "note", val name: String = "", val text: String = "", val x: Int = 0, val y: Int = 0)

/**
 * from and to hold node ids, not names.
 */
data class CanvasEdge(val from: String = "", val to: String = "", val label: String = "")

/** A board's elements; a saved scene keeps its [script] whole. */
data class CanvasDocument(val nodes: List<CanvasNode> = emptyList(), val edges: List<CanvasEdge> = emptyList(), val script: SceneScript? = null)

/**
 * updatedAt is the Instant text CanvasManager stamps on each write, and the key lists sort by.
 */
data class Canvas(val id: String = "", val title: String = "", val document: CanvasDocument = CanvasDocument(), val updatedAt: String = "")

/** A new board: the [document] given, else the [template]'s. */
data class CanvasCreate(val title: String = "", val template: String? = null, val document: CanvasDocument? = null)

data class CanvasSave(val title: String = "", val document: CanvasDocument = CanvasDocument())

/** Bytes as base64 [data]. */
data class CanvasAssetUpload(val name: String = "", val mediaType: String = "application/octet-stream", val data: String = "")

data class CanvasAsset(val id: String, val name: String, val mediaType: String, val url: String)

class AssetBytes(val bytes: ByteArray, val mediaType: String)

/** A scene told from a board, with the board elements it was made of. */
data class BoardStory(val script: SceneScript, val blocks: List<CanvasNode>, val summary: String, val viewId: String, val why: String?)
