package com.altatix.cli.git

import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import com.altatix.vcs.VcsAccess
import com.altatix.vcs.VcsCredentials

/**
 * Gives git the GitHub token for a repository's host. When the remote is not a GitHub repository,
 * or no token is known for its host, no access is returned.
 */
class GitHubVcsCredentials(private val tokens: GitHubTokens) : VcsCredentials {

    override fun access(remoteUrl: String?): VcsAccess? {
        val repo = GitHubRepo.parse(remoteUrl) ?: return null
        val token = tokens.resolve(repo.host) ?: return null
        // The URL sent is the parsed repository's HTTPS form, not the remote as given; the token
        // goes in as the password under a fixed username.
        return VcsAccess(
            url = repo.httpsUrl,
            username = "x-access-token",
            password = token.value,
            note = "the GitHub token from ${token.source}",
        )
    }
}
