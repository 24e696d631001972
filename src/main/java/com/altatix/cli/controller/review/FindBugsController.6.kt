package com.altatix.cli.controller.review

import com.altatix.findbugs.HuntScope

/**
 * Holds the request shapes for the review commands, plus the host and path constants they are
 * checked against.
 */
class FindBugsController {
    /*
     * [accept] is true for Enter / the Accept action and false for Escape.
     */
    private data class AnswerRequest(val id: String = "", val accept: Boolean = false)

    /**
     * Every field has a default, so an empty request is valid. Unset fields read as null, false or
     * an empty list.
     */
    data class HuntRequest(
        val ask: String? = null,
        val sessionId: String? = null,
        /*
         * provider / model / effort the session picks for itself.
         */
        val provider: String? = null,
        val model: String? = null,
        val effort: String? = null,
        /*
         * The review axis, same vocabulary as `/hunt`'s first token.
         */
        val mode: String? = null,
        /*
         * The branch to compare HEAD against — the mode's own `base` token.
         */
        val base: String? = null,
        val head: String? = null,
        /*
         * The web-front invocation's `web` token: when to reach the internet.
         */
        val web: String? = null,
        /* True when [web] above is meant to overwrite the remembered choice; false leaves it alone. */
        val webChanged: Boolean = false,
        /*
         * The pull request to review, or null.
         */
        val pr: HuntScope.PullRequest? = null,
        /*
         * Widen the grant to the developer's working tree.
         */
        val changes: Boolean = false,
        /*
         * Repositories to include on this run, by name.
         */
        val named: List<String> = emptyList(),
        /*
         * Continue the previous run.
         */
        val resume: Boolean = false,
        /*
         * Drive a build tool over the approved scope: `test` names what
         * verifies the hunt's own fix, `run` names what re-measures the
         * changed surface.  Null leaves it to the reviewer.
         */
        val rewrite: RewriteRequest? = null,
        /*
         * A named knowledge preset for this run.
         */
        val knowledge: String? = null,
        /*
         * The canon sources switched off for this run.  Repeatable, hence a list
         */
        val lensesOff: List<String> = emptyList(),
        /*
         * Additional skill files to layer onto this hunt alone.
         */
        val skills: List<String> = emptyList(),
    )

    /*
     * One skill file to validate; [path] names the file.
     */
    data class SkillCheckRequest(val path: String = "")

    /*
     * The values a `/hunt --rewrite` carries: `test` drives the tool's
     * verification and `run` the post-rewrite re-measurement.
     */
    data class RewriteRequest(val test: String = "", val run: String? = null)

    companion object {
        /*
         * Host names treated as loopback.
         */
        val LOOPBACK = setOf("localhost", "127.0.0.1", "::1")

        /*
         * Matches a path that starts with a device or root prefix.
         */
        val DEVICE = Regex("""^(\\|/)""")
    }
}
