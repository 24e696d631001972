/*
 * Turns a hunt's settings into the plain-text messages that start or steer an agent, each sentence
 * naming the command the agent runs. The engine and the left-out sources are parsed from names.
 * The first message is built line by line from the scope. The others are single sentences for
 * learning the app, rewriting a test, resuming and switching the web engine.
 */
package com.altatix.findbugs

import com.altatix.findbugs.requirement.Requirement

/** How web tests are written: Playwright specs or Maestro flows. */
enum class WebEngine {
    PLAYWRIGHT, MAESTRO;

    /**
     * The name is trimmed and compared without case, so " maestro " picks MAESTRO.
     */
    companion object {
        /** An unknown or missing name means Playwright, the engine that needs nothing installed by the app. */
        fun of(name: String?): WebEngine = entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: PLAYWRIGHT
    }
}

/** The sources a hunt is told to leave out, by name. */
data class Lens(val off: Set<String>) {
    companion object {
        /**
         * Names are trimmed and lowercased, blanks are dropped and duplicates merge, so ["Jira ",
         * "jira", ""] becomes {"jira"}.
         */
        fun of(names: List<String>): Lens = Lens(names.map { it.trim().lowercase() }.filter(String::isNotEmpty).toSet())
    }
}

/** What a hunt may look at: a pull request or the working tree, the requirements, the repositories named and the branch checked out. */
data class HuntScope(
    val pr: PullRequest? = null,
    val changes: Boolean = false,
    val requirements: List<Requirement> = emptyList(),
    val named: Set<String> = emptySet(),
    val presented: String? = null,
    val branch: String? = null,
    val switchFailure: String? = null,
    val lenses: Lens = Lens(emptySet()),
    val skills: List<String> = emptyList(),
) {
    data class PullRequest(val base: String = "", val head: String = "")
}

/** The messages that start or steer an agent's hunt; each names the command the agent runs. */
object HuntBrief {
    /**
     * Lines come in a fixed order: opening, ask, one scope line, branch, checkout failure,
     * repositories, requirements, left-out sources, skills, and last the web engine sentence,
     * which has no trailing newline.
     */
    fun message(ask: String?, base: String?, head: String?, command: String, web: WebEngine, scope: HuntScope): String = buildString {
        appendLine("Hunt for bugs in this folder with `$command`. Read `$command guide` first, then write your plan with `$command plan`.")
        ask?.takeIf(String::isNotBlank)?.let { appendLine("The person asks: $it") }
        val pr = scope.pr
        // Only the first matching scope is said: a pull request wins over working-tree changes,
        // which win over a given base or head; with none of these, no scope line is written.
        when {
            pr != null -> appendLine("Look at the changes of the pull request from ${pr.base} to ${pr.head}.")
            scope.changes -> appendLine("Look at the changes in the working tree.")
            // A missing side is named in words, so a head of "feature" alone gives "from the
            // default branch to feature".
            base != null || head != null -> appendLine("Look at the changes from ${base ?: "the default branch"} to ${head ?: "HEAD"}.")
        }
        scope.branch?.let { appendLine("The branch $it is checked out.") }
        scope.switchFailure?.let { appendLine("${scope.presented} could not be checked out: $it") }
        // Repositories and left-out sources are sorted so the text does not depend on set order;
        // skills keep the order they were given in.
        if (scope.named.isNotEmpty()) appendLine("Include the repositories ${scope.named.sorted().joinToString()}.")
        // Each requirement's text is cut to its first 2000 characters, while its title is kept
        // whole.
        scope.requirements.forEach { appendLine("Requirement \"${it.title}\": ${it.text.take(2000)}") }
        if (scope.lenses.off.isNotEmpty()) appendLine("Leave out: ${scope.lenses.off.sorted().joinToString()}.")
        if (scope.skills.isNotEmpty()) appendLine("Use the person's skills: ${scope.skills.joinToString()}.")
        append("Write web tests as ${if (web == WebEngine.MAESTRO) "Maestro flows" else "Playwright specs"}.")
    }

    /**
     * With refresh, the sentence tells how many facts are kept; fresh appends the sentence asking
     * the agent to read the guide first.
     */
    fun knowledge(command: String, refresh: Boolean, known: Int, fresh: Boolean): String =
        (if (refresh) "Check the $known facts `$command knowledge` keeps about this app, forget the ones that no longer hold and learn what changed."
        else "Learn this app: how to start it, sign in, move around and what its data is. Keep each fact with `$command learn`.") +
            if (fresh) " Read `$command guide` first." else ""

    /**
     * With run "r1" the sentence ends "…with `cmd run`, then run r1 again."; the full stop always
     * comes after the optional clause.
     */
    fun rewrite(command: String, test: String, run: String?, fresh: Boolean): String =
        "Rewrite the test $test so it checks what it means to, and run it with `$command run`" +
            (run?.let { ", then run $it again" } ?: "") + "." + if (fresh) " Read `$command guide` first." else ""

    /**
     * why is wrapped as " The last turn ended: <why>." with a full stop added; an empty planned
     * list adds nothing.
     */
    fun resume(command: String, planned: List<String>, why: String?): String =
        "Go on with the hunt (`$command hunt`)." + (why?.let { " The last turn ended: $it." } ?: "") +
            if (planned.isEmpty()) "" else " Lines still planned: ${planned.joinToString()}."

    /**
     * The engine note goes on its own line after the ask; trimStart means an empty ask leaves only
     * the note.
     */
    fun changed(ask: String, web: WebEngine): String =
        "$ask\n(From now on, write web tests as ${if (web == WebEngine.MAESTRO) "Maestro flows" else "Playwright specs"}.)".trimStart()
}
