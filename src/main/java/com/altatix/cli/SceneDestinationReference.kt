package com.altatix.cli

import com.altatix.scenedirector.DirectorResult

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [App.sceneDestination] as a function reference whose call returns the suspending destination
 * step for a director result.
 */
private class SceneDestinationReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        App::class.java,
        "sceneDestination",
        "sceneDestination()Lkotlin/jvm/functions/Function2;",
        0,
    ),
    () -> suspend (DirectorResult) -> DirectorResult {
    /**
     * The receiver is cast to App only when invoked, so a receiver of another type fails on the
     * first call.
     */
    override fun invoke(): suspend (DirectorResult) -> DirectorResult =
        (receiver as App).sceneDestination()
}
