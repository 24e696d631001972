package com.altatix.scene.script

import com.altatix.scene.model.Actor
import com.altatix.scene.model.Beat
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView

/** A scene as it is written and edited: its view by id, its actors and beats in order. */
data class SceneScript(val title: String, val view: String = SceneView.MAP.id, val actors: List<Actor> = emptyList(), val beats: List<Beat> = emptyList()) {
    /** The scene it shows; beats naming an actor it lacks are left out. */
    fun cast(): Scene {
        val ids = actors.map { it.id }.toSet()
        return Scene(title, SceneView.of(view), actors, beats.filter { it.from in ids && (it.to == null || it.to in ids) })
    }
}
