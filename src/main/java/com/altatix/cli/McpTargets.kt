package com.altatix.cli

/** `base to head` from git's suggested refs; head falls back to "HEAD". Null without a suggested base. */
internal suspend fun App.mcpTargets(): Pair<String, String>? {
    val info = git.info()
    // A missing base returns null even when a suggested head exists.
    val base = info.suggestedBase ?: return null
    return base to (info.suggestedHead ?: "HEAD")
}
