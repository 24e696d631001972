/*
 * Reads a board as a scene script, and holds the requests that move between boards and scenes.
 */
package com.altatix.supercanvas.scene

import com.altatix.scene.SceneException
import com.altatix.scene.model.Actor
import com.altatix.scene.model.Beat
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasNode

data class BoardSceneRequest(val title: String = "", val document: CanvasDocument = CanvasDocument())

data class CanvasSceneRequest(val title: String = "", val scene: Scene)

data class SceneBoardRequest(val title: String = "", val script: SceneScript)

data class CanvasDirectRequest(
    val title: String = "", val document: CanvasDocument = CanvasDocument(), val goal: String = "",
    val conversation: List<String> = emptyList(), val model: String? = null, val thinking: String? = null,
)

/** Boards read as scene scripts: elements are actors and links are beats. */
object CanvasScenes {
    fun script(title: String, document: CanvasDocument): SceneScript {
        // A board saved from a scene gives back its kept script whole, its title replaced unless
        // the given one is blank.
        document.script?.let { return it.copy(title = title.ifBlank { it.title }) }
        // Only a board with neither a kept script nor nodes is refused, with a 400.
        if (document.nodes.isEmpty()) throw SceneException(400, "The board is empty.")
        return SceneScript(
            title,
            actors = document.nodes.map { Actor(it.id, it.name, it.kind) },
            beats = document.edges.map { Beat(it.from, it.to, it.label) },
        )
    }

    fun blocks(document: CanvasDocument): List<CanvasNode> = document.nodes
}
