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
    val title: String? = null,
    val arguments: String? = null,
    val view: SceneScript? = null,
    val cast: Scene? = null,
    val direction: BoardDirection? = null,
    val said: String? = null,
    val detail: String? = null,
    val ok: Boolean? = null,
    /** Code locations attached to the event, if any. */
    val locations: List<CodeLocation>? = null,
)
