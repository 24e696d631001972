/*
 * Reads the git history of the current folder from HEAD on every call and numbers the commits in
 * the order given. timeline and week group them by UTC weeks starting on Monday, named by that
 * Monday's ISO date. summary keeps AI-written paragraphs in summaries.json, keyed by folder and
 * week, and emits "writing" and "done" on live while one is written.
 */
package com.altatix.timeline

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.timeline.TimelineCommit
import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineSummary
import com.altatix.client.timeline.TimelineTree
import com.altatix.client.timeline.TimelineWeek
import com.altatix.client.timeline.TimelineWeekResponse
import com.altatix.client.timeline.TimelineWriting
import com.altatix.git.GitCommand
import com.altatix.git.GitHistory
import com.altatix.workspace.WorkspaceException
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import tools.jackson.core.type.TypeReference

/** The repository's history week by week, each week's commits and trees, and the AI's summary of a week. */
class TimelineManager(
    data: Path,
    private val folder: suspend () -> Path,
    private val history: suspend (Path, String) -> GitHistory,
    private val ask: suspend (String, String) -> String,
) {
    private val files = JsonFiles(data)
    /**
     * No replay, so a watcher sees only what is emitted after it subscribes.
     */
    private val writing = MutableSharedFlow<TimelineWriting>(extraBufferCapacity = 16)

    /** Summaries as they are written, for whoever watches. */
    val live: Flow<TimelineWriting> = writing

    suspend fun timeline(): TimelineResponse = commits().let { c ->
        TimelineResponse(c.size, c.map { it.author }.distinct(), c.groupBy { monday(it.time) }.map { (start, w) ->
            TimelineWeek(start, w.size, w.map { it.author }.distinct(), w.sumOf { it.added }, w.sumOf { it.deleted })
        })
    }

    /** The commits of the week that holds [start] (this week when blank). */
    suspend fun week(start: String): TimelineWeekResponse {
        val week = monday(start)
        return TimelineWeekResponse(week, commits().filter { monday(it.time) == week })
    }

    /** The files of the tree at the commit [index] counts back from the newest. */
    suspend fun tree(index: Int): TimelineTree {
        // Index 0 is the first commit history returns. An index out of range answers 404.
        val commit = commits().getOrNull(index) ?: throw WorkspaceException(404, "No commit $index in the history.")
        // ls-tree -r --name-only lists every file path in that commit's tree.
        val files = GitCommand(folder()).read("ls-tree", "-r", "--name-only", commit.sha).lines().filter { it.isNotBlank() }
        return TimelineTree(index, commit.sha, files)
    }

    /** The kept summary of a week; with [write], a new one written by the AI and told to the live watchers. */
    suspend fun summary(start: String, write: Boolean): TimelineSummary {
        val week = monday(start)
        // Folder and week together form the key, so two repositories never share a summary.
        val key = "${folder()}#$week"
        // Without write, the text is null when no summary is kept.
        if (!write) return TimelineSummary(week, kept()[key])
        writing.emit(TimelineWriting(week, "writing"))
        // The model is given the week's commits as JSON.
        val text = ask(ROLE, Json.write(week(week)))
        // The whole map is read again and written back with this week's text.
        files.write(SUMMARIES, kept() + (key to text))
        writing.emit(TimelineWriting(week, "done", text))
        return TimelineSummary(week, text)
    }

    private suspend fun commits(): List<TimelineCommit> {
        // i is the commit's position in the history, the index tree takes.
        return history(folder(), "HEAD").commits.mapIndexed { i, c ->
            TimelineCommit(i, c.sha, c.author, c.time, c.subject, c.files.sumOf { it.added }, c.files.sumOf { it.deleted }, c.files.map { it.path })
        }
    }

    /**
     * A missing file reads as an empty map.
     */
    private fun kept(): Map<String, String> = files.read(SUMMARIES, object : TypeReference<Map<String, String>>() {}) { emptyMap() }

    /**
     * Commit times are epoch seconds, taken in UTC.
     */
    private fun monday(time: Long) = monday(Instant.ofEpochSecond(time).atOffset(ZoneOffset.UTC).toLocalDate())

    /**
     * dayOfWeek is 1 for Monday through 7 for Sunday. A Wednesday (3) goes back 2 days, and a
     * Monday stays.
     */
    private fun monday(day: LocalDate) = day.minusDays(day.dayOfWeek.value - 1L).toString()

    /**
     * Blank means today in UTC. Text that isn't an ISO date answers 400.
     */
    private fun monday(start: String) = monday(if (start.isBlank()) LocalDate.now(ZoneOffset.UTC)
        else runCatching { LocalDate.parse(start) }.getOrNull() ?: throw WorkspaceException(400, "`start` is a date like 2026-11-23."))

    private companion object {
        const val SUMMARIES = "summaries.json"
        const val ROLE = "You summarise a week of a repository's commits for the team in a short paragraph: what changed and who worked on what. Use only the commits given."
    }
}
