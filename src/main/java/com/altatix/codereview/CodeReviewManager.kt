/*
 * Gathers the review parts, each built from the shared data folder, and the coroutine scope where
 * a part takes one. Parts given this reach git, changes and ask through the internal members.
 * range turns blank refs into null before asking for a ChangeReview. diff runs git diff with
 * rename detection from the review's start to its head, or to the working tree when head is null,
 * and keeps the first PROMPT_CHARS characters.
 */
package com.altatix.codereview

import com.altatix.changes.ChangeManager
import com.altatix.changes.ChangeReview
import com.altatix.codereview.github.PullRequestHost
import com.altatix.codereview.reviewer.ReviewLenses
import com.altatix.git.GitReads
import com.altatix.vcs.VcsManager
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

/**
 * Reviews the open repository's changes: a part per concern, sharing the change reading of
 * [changes], git, and the assistant's model through [ask] (instructions, question → answer).
 */
class CodeReviewManager(
    data: Path,
    internal val git: GitReads,
    internal val changes: ChangeManager,
    vcs: VcsManager,
    preferences: Path,
    scope: CoroutineScope,
    internal val ask: suspend (String, String) -> String,
) {
    /**
     * The pull request host keeps its files under the github folder inside data.
     */
    val host = PullRequestHost(data.resolve("github"), git, preferences, scope = scope)
    val rules = ReviewRules(data)
    val tuning = RuleTuning(this, data)
    val analysis = ChangeAnalysis(this, data)
    val drafts = ReviewDrafts(this, data, scope)
    val briefing = ReviewBriefing(this)
    val commits = ReviewCommits(vcs, changes)

    /** A range as the routes name it; a blank ref counts as unset. */
    internal suspend fun range(base: String?, head: String?): ChangeReview = changes.review(base?.ifBlank { null }, head?.ifBlank { null })

    /** The change of a range and its unified diff, cut to what a prompt can hold. */
    internal suspend fun diff(review: ChangeReview): String =
        git.command().read("diff", "-M", review.from, *listOfNotNull(review.head).toTypedArray()).take(PROMPT_CHARS)

    /**
     * key hashes "base..head" with SHA-256 and keeps 12 bytes, giving 24 hex characters, so the
     * same range always maps to the same file name; a null head hashes as "base..".
     */
    companion object {
        val LENSES = ReviewLenses.responses()
        internal const val PROMPT_CHARS = 60_000

        /** A file name for the kept state of one range. */
        internal fun key(base: String, head: String?): String =
            MessageDigest.getInstance("SHA-256").digest("$base..${head.orEmpty()}".toByteArray()).take(12).joinToString("") { "%02x".format(it) }

        /** Lines of an answer of the form `path:line: text`, the form the prompts ask for. */
        internal fun located(answer: String): List<Triple<String, Int, String>> = answer.lines().mapNotNull { line ->
            LOCATED.find(line.trim())?.destructured?.let { (path, at, text) -> Triple(path, at.toInt(), text.trim()) }
        }

        // Leading list marks, backticks and spaces are allowed, the path needs an extension, and
        // the colon after the line number is optional; "- src/App.kt:42: unused import" gives
        // ("src/App.kt", 42, "unused import"), while lines without a line number are skipped.
        private val LOCATED = Regex("^[-*`\\s]*([\\w./-]+\\.\\w+):(\\d+):?\\s*(.+)$")
    }
}
