package com.altatix.cli

import com.altatix.vcs.VcsManager

/**
 * [VcsManager.switchTo] as a suspending function reference.
 */
private class VcsSwitchReference(private val receiver: Any?) :
    suspend (String) -> String {
    /**
     * Arity 2 counts the string argument and the continuation of the suspending signature.
     */
    override suspend fun invoke(p0: String): String = (receiver as VcsManager).switchTo(p0)
}
