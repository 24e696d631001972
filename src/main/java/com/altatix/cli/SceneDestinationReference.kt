package com.altatix.cli

import com.altatix.scenedirector.DirectorResult

/**
 * [App.sceneDestination] as a function reference whose call returns the suspending destination
 * step for a director result.
 */
private class SceneDestinationReference(private val receiver: Any?) :
    () -> suspend (DirectorResult) -> DirectorResult {
    /**
     * The receiver is cast to App only when invoked, so a receiver of another type fails on the
     * first call.
     */
    override fun invoke(): suspend (DirectorResult) -> DirectorResult =
        (receiver as App).sceneDestination()
}
