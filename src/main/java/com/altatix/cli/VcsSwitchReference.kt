package com.altatix.cli

import com.altatix.vcs.VcsManager

/**
 * [VcsManager.switchTo] as a suspending function reference.
 */
private class VcsSwitchReference(private val vcs: VcsManager) :
    suspend (String) -> String {
    override suspend fun invoke(branch: String): String = vcs.switchTo(branch)
}
