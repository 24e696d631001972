/*
 * Validators report a scene's problems as messages, an empty list meaning the scene holds;
 * SceneInvariants compares the scene with its request and checks its edges.
 */
package com.altatix.diagram.validation

import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene

/** Checks a scene against what was asked; the problems found, none when it holds. */
fun interface SceneValidator {
    fun check(request: DiagramRequest, scene: DiagramScene): List<String>
}

/** What every scene keeps: the kind and revision asked, edges between its own nodes. */
object SceneInvariants : SceneValidator {
    override fun check(request: DiagramRequest, scene: DiagramScene): List<String> {
        val ids = scene.nodes.map { it.id }
        // There is at most one message for a wrong kind or revision, then one for each edge with
        // an end outside the node ids.
        return listOfNotNull("The scene is not the one asked for.".takeIf { scene.kind != request.kind || scene.indexRevision != request.indexRevision }) +
            scene.edges.filter { it.from !in ids || it.to !in ids }.map { "Edge ${it.id} joins a missing node." }
    }
}
