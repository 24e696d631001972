package com.altatix.cli

import com.altatix.vcs.VcsManager

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [VcsManager.switchTo] as a suspending function reference.
 */
private class VcsSwitchReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        VcsManager::class.java,
        "switchTo",
        "switchTo(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (String) -> String {
    /**
     * Arity 2 counts the string argument and the continuation of the suspending signature.
     */
    override suspend fun invoke(p0: String): String = (receiver as VcsManager).switchTo(p0)
}
