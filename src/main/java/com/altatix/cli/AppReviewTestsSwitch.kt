package com.altatix.cli

import com.altatix.vcs.VcsManager

class AppReviewTestsSwitch(
    private val vcs: VcsManager,
) {
    /**
     * Passes the message straight to vcs.switchTo and returns its string result.
     */
    suspend operator fun invoke(message: String): String = vcs.switchTo(message)
}
