package com.altatix.cli

import com.altatix.vcs.VcsManager

class AppReviewTestsSwitch(
    private val vcs: VcsManager,
) {
    /**
     * Passes the branch name straight to vcs.switchTo and returns the branch checked out.
     */
    suspend operator fun invoke(branch: String): String = vcs.switchTo(branch)
}
