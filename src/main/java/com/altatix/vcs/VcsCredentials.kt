/*
 * Supplies HTTPS sign-ins per remote URL.
 */
package com.altatix.vcs

/** How to reach a remote over HTTPS: the URL to use, the sign-in, and a [note] naming where it came from. */
data class VcsAccess(val url: String, val username: String, val password: String, val note: String)

/** Gives the sign-in for a remote, or null to let git use its own. */
fun interface VcsCredentials {
    /**
     * Called once per remote command, with that remote's configured URL.
     */
    fun access(remoteUrl: String?): VcsAccess?

    companion object {
        // Always null, so git uses its own sign-in.
        val NONE = VcsCredentials { null }
    }
}
