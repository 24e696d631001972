package com.altatix.cli.controller.explain

import com.altatix.client.response.CodeLocation
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/**
 * Director event modeled as a single record discriminated by [type]; every
 * other field is optional and set only when the event carries it.
 */
data class DirectorEvent(
    val type: String,
    val tool: String? = null,
    val arguments: String? = null,
    val scene: Scene? = null,
    val script: SceneScript? = null,
    val direction: BoardDirection? = null,
    val message: String? = null,
    val summary: String? = null,
    val ok: Boolean? = null,
    /** Code locations attached to the event, if any. */
    val locations: List<CodeLocation>? = null,
)
