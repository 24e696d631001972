/*
 * Looks up a token for one host and stops at the first place that has one.
 */
package com.altatix.codereview.github

import java.nio.file.Files
import java.nio.file.Path

/** A token and where it was found, so a refusal can say which one failed. */
data class GitHubToken(val value: String, val source: String)

/**
 * Finds a GitHub token for a host the way the gh command does: its environment variables first
 * (GH_TOKEN/GITHUB_TOKEN for github.com, GH_ENTERPRISE_TOKEN/GITHUB_ENTERPRISE_TOKEN for other hosts),
 * then the hosts.yml of gh's configuration.
 */
class GitHubTokens(
    private val env: Map<String, String> = System.getenv(),
    private val home: Path = Path.of(System.getProperty("user.home")),
) {
    fun resolve(host: String): GitHubToken? {
        val names = if (host == "github.com") listOf("GH_TOKEN", "GITHUB_TOKEN") else listOf("GH_ENTERPRISE_TOKEN", "GITHUB_ENTERPRISE_TOKEN")
        // Blank variables are skipped and values are trimmed; the token's source is the variable's
        // name.
        names.firstNotNullOfOrNull { name -> env[name]?.takeIf { it.isNotBlank() }?.let { GitHubToken(it.trim(), name) } }?.let { return it }
        val hosts = configDir().resolve("hosts.yml")
        if (!Files.isRegularFile(hosts)) return null
        // hosts.yml holds a top-level key per host with an indented oauth_token under it.
        var inHost = false
        for (line in Files.readAllLines(hosts)) {
            // Any unindented line starts a new host section. It matches when, without its colon
            // and quotes, it equals the host exactly, so `"github.com":` matches github.com.
            if (line.isNotBlank() && !line[0].isWhitespace()) inHost = line.trim().removeSuffix(":").trim('"', '\'') == host
            else if (inHost && line.trim().startsWith("oauth_token:")) {
                val token = line.substringAfter("oauth_token:").trim().trim('"', '\'')
                // An empty token in the matching section doesn't end the search; the file's path
                // becomes the source.
                if (token.isNotEmpty()) return GitHubToken(token, hosts.toString())
            }
        }
        return null
    }

    /**
     * GH_CONFIG_DIR wins, then a `gh` folder under XDG_CONFIG_HOME, then `.config/gh` in the home
     * folder.
     */
    private fun configDir(): Path = env["GH_CONFIG_DIR"]?.let { Path.of(it) }
        ?: env["XDG_CONFIG_HOME"]?.let { Path.of(it, "gh") }
        ?: home.resolve(".config/gh")
}
