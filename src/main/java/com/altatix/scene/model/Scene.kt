/*
 * Defines the scene model the viewer receives: a view, the actors shown, and the beats between
 * them. SceneView is serialized by its id through JsonValue, and Scene simply groups a title, a
 * view, actors and beats.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** How a scene is shown; [id] is its name on the wire. */
enum class SceneView(@get:JsonValue val id: String) {
    MAP("map"), FLOW("flow"), SEQUENCE("sequence"), TIMELINE("timeline"), RELAY("relay");

    companion object {
        /**
         * A null or unknown id falls back to MAP, so "graph" gives MAP.
         */
        fun of(id: String?): SceneView = entries.firstOrNull { it.id == id } ?: MAP
    }
}

/** Something a scene shows, and where it is. */
data class Actor(val id: String, val name: String, val kind: String = "", val file: String? = null, val line: Int? = null)

/** A beat of a scene: [from] acts, reaching [to] when it names another actor, as [say] tells. */
data class Beat(val from: String, val to: String? = null, val say: String = "")

/** A scene as the viewer shows it. */
data class Scene(val title: String, val view: SceneView, val actors: List<Actor>, val beats: List<Beat>)
