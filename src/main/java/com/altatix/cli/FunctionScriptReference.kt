package com.altatix.cli

import com.altatix.scene.SceneManager
import com.altatix.scene.script.SceneScript

/**
 * [SceneManager.functionScript] as a suspending function reference that resolves a scene script
 * by name.
 */
private class FunctionScriptReference(private val receiver: Any?) :
    suspend (String) -> SceneScript {
    /**
     * Arity 2 counts the name and the continuation, matching the suspending signature string.
     */
    override suspend fun invoke(p0: String): SceneScript =
        (receiver as SceneManager).functionScript(p0)
}
