/*
 * Turns a commit range into what a reviewer reads before reviewing: totals and commit lines,
 * per-file diff previews, check steps and per-file captions written by the model, and Mermaid
 * flowcharts. Every public method first resolves base and head through the review manager's range.
 * It then either reads the range's files and commits directly, or sends the range's diff to the
 * model with the shared instructions and parses the answer line by line. The diagram markdown
 * wraps the diagram method's output, so the two agree on kind and defaults.
 */
package com.altatix.codereview

import com.altatix.changes.ChangeReview
import com.altatix.client.response.BriefingResponse
import com.altatix.client.response.CaptionsResponse
import com.altatix.client.response.ChangeFileResponse
import com.altatix.client.response.DiagramMarkdownResponse
import com.altatix.client.response.DiagramResponse
import com.altatix.client.response.StepsResponse

/** What a change is, told before it is reviewed: its files and commits, steps to check it, captions and diagrams. */
class ReviewBriefing internal constructor(private val review: CodeReviewManager) {

    /**
     * Files come without previews here. Commits show as the first eight characters of the hash and
     * the subject, and the two totals sum added and deleted lines over all files.
     */
    suspend fun briefing(base: String?, head: String?): BriefingResponse {
        val r = review.range(base, head)
        return BriefingResponse(r.base, r.head, r.from, files(r, false), r.commits.map { "${it.sha.take(8)} ${it.subject}" }, r.files.sumOf { it.added }, r.files.sumOf { it.deleted })
    }

    /** The files with the first lines of what each one changes, biggest change first. */
    suspend fun sneak(base: String?, head: String?): List<ChangeFileResponse> = files(review.range(base, head), true).sortedByDescending { it.added + it.deleted }

    /**
     * Each answer line loses surrounding space, leading dashes, asterisks and spaces, then a
     * leading number with a dot or bracket, so `2) Run the tests` becomes `Run the tests`; lines
     * left blank are dropped.
     */
    suspend fun overviewSteps(base: String?, head: String?): StepsResponse {
        val r = review.range(base, head)
        val answer = review.ask(INSTRUCTIONS, "List, one per line, the steps a reviewer should take to check this change by hand.\n\n" + review.diff(r))
        return StepsResponse(answer.lines().map { it.trim().trimStart('-', '*', ' ').replace(NUMBERED, "") }.filter { it.isNotBlank() })
    }

    /** A one-line caption per changed file, from the model's `path: caption` lines. */
    suspend fun briefingCaptions(base: String?, head: String?): CaptionsResponse {
        val r = review.range(base, head)
        val answer = review.ask(INSTRUCTIONS, "For each changed file write one line `path: what this change does to it`.\n\n" + review.diff(r))
        // A line belongs to the first changed file whose path followed by a colon appears anywhere
        // in it, and keeps the text after that; a later line for the same path overwrites an
        // earlier one in toMap.
        val said = answer.lines().mapNotNull { line -> r.files.firstOrNull { line.contains("${it.path}:") }?.let { it.path to line.substringAfter("${it.path}:").trim() } }.toMap()
        // Files the model skipped, or captioned with nothing, fall back to their line counts, such
        // as `3 added, 1 deleted`.
        return CaptionsResponse(r.files.associate { f -> f.path to (said[f.path]?.ifBlank { null } ?: "${f.added} added, ${f.deleted} deleted") })
    }

    /** A Mermaid diagram of the change: its files by folder (kind `files`, under [root] when given) or its commits (`commits`). */
    suspend fun changeDiagram(base: String?, head: String?, kind: String?, root: String?): DiagramResponse {
        val r = review.range(base, head)
        // A null or blank kind means files.
        val text = when (kind?.ifBlank { null } ?: "files") {
            "files" -> {
                // The root must match a whole folder: root `src` or `src/` keeps `src/a.kt` but
                // not `srcx/a.kt`.
                val files = r.files.filter { root.isNullOrBlank() || it.path.startsWith(root.trimEnd('/') + "/") }
                "flowchart LR\n" + files.groupBy { it.path.substringBeforeLast('/', ".") }.entries.withIndex().joinToString("\n") { (i, e) ->
                    "  subgraph d$i[\"${e.key}\"]\n" + e.value.withIndex().joinToString("\n") { (j, f) -> "    f${i}_$j[\"${f.path.substringAfterLast('/')} +${f.added} -${f.deleted}\"]" } + "\n  end"
                }
            }
            "commits" -> "flowchart TD\n  base[\"${r.base}\"]" + r.commits.reversed().withIndex().joinToString("") { (i, c) ->
                "\n  c$i[\"${c.sha.take(8)} ${c.subject.replace("\"", "'")}\"]\n  ${if (i == 0) "base" else "c${i - 1}"} --> c$i"
            }
            else -> throw CodeReviewException("DIAGRAM_KIND", "A diagram's kind is files or commits.")
        }
        // The kind reported is the same defaulted value the diagram was drawn for.
        return DiagramResponse(kind?.ifBlank { null } ?: "files", text)
    }

    suspend fun diagramMarkdown(base: String?, head: String?, kind: String?, root: String?): DiagramMarkdownResponse =
        DiagramMarkdownResponse("```mermaid\n" + changeDiagram(base, head, kind, root).mermaid + "\n```\n")

    /**
     * A preview diffs each file alone, with no context, from the range's start, and to head only
     * when head is named. It keeps the first twelve added or removed lines and skips the `+++` and
     * `---` file headers. Without preview the diff is never run and the lines stay null.
     */
    private suspend fun files(r: ChangeReview, preview: Boolean): List<ChangeFileResponse> = r.files.map { f ->
        val lines = if (!preview) null else review.git.command().read("diff", "-U0", r.from, *listOfNotNull(r.head).toTypedArray(), "--", f.path)
            .lines().filter { (it.startsWith("+") || it.startsWith("-")) && !it.startsWith("+++") && !it.startsWith("---") }.take(PREVIEW).joinToString("\n")
        ChangeFileResponse(f.path, f.status, f.added, f.deleted, lines)
    }


    private companion object {
        const val INSTRUCTIONS = "You help someone understand a code change before they review it. Be brief."
        const val PREVIEW = 12
        val NUMBERED = Regex("^\\d+[.)]\\s*")
    }
}
