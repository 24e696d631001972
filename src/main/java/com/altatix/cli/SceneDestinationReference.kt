package com.altatix.cli

import com.altatix.scenedirector.DirectorResult

/**
 * [App.sceneDestination] as a function reference whose call returns the suspending destination
 * step for a director result.
 */
private class SceneDestinationReference(private val app: App) :
    () -> suspend (DirectorResult) -> DirectorResult {
    override fun invoke(): suspend (DirectorResult) -> DirectorResult =
        app.sceneDestination()
}
