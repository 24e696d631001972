package com.altatix.scene.script

import com.altatix.scene.model.*

/** A scene as it is written and edited: its view by id, its actors and beats in order. */
data class SceneScript(val title: String, val view: String = SceneView.MAP.id, val actors: List<Actor> = emptyList(), val beats: List<Beat> = emptyList()) {
    /** The scene it shows; beats naming an actor it lacks are left out. */
    fun cast() = Scene(title, SceneView.of(view), actors, beats.filter { b -> listOfNotNull(b.from, b.to).all { id -> actors.any { it.id == id } } })
}
