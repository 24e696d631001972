package com.altatix.cli

import com.altatix.scene.SceneManager
import com.altatix.scene.script.SceneScript

/**
 * [SceneManager.functionScript] as a suspending function reference that resolves a scene script
 * by name.
 */
private class FunctionScriptReference(private val scenes: SceneManager) :
    suspend (String) -> SceneScript {
    override suspend fun invoke(name: String): SceneScript =
        scenes.functionScript(name)
}
