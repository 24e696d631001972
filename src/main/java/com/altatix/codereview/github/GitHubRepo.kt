package com.altatix.codereview.github

/**
 * A remote of GitHub's shape, host/owner/name. Whether the host is GitHub at all is left to
 * whether a token is known for it.
 */
data class GitHubRepo(val host: String, val owner: String, val name: String) {
    val httpsUrl: String get() = "https://$host/$owner/$name.git"

    companion object {
        // https://host/o/n(.git), ssh://git@host/o/n(.git) and git@host:o/n(.git); local paths and file:// are not.
        private val REMOTE = Regex("^(?:(?:https?|ssh)://(?:[^@/]+@)?|[^@/:\\s]+@)([^/:@\\s]+)(?::\\d+)?[/:]([^/\\s]+)/([^/\\s]+?)(?:\\.git)?/?$")

        fun parse(url: String?): GitHubRepo? =
            url?.trim()?.let { REMOTE.matchEntire(it) }?.destructured?.let { (host, owner, name) -> GitHubRepo(host.lowercase(), owner, name) }
    }
}
