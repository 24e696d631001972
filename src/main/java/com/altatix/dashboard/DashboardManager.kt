/*
 * Computes dashboard cards from one branch's git history, limited to a time range. Every card
 * calls commits, which loads the history through the injected history function and keeps the
 * commits at or after range.since. The cards then fold the commits per file (stats), per author
 * (people, summary) or per area (the first path segment). AI texts, the chosen branch and GitHub
 * login links are small string maps in JsonFiles, read and rewritten whole. Reviews and chats can
 * run in the background as turns: the caller gets an id, then follows the turn's TurnLog events
 * until the turn finishes.
 */
package com.altatix.dashboard

import com.altatix.ai.agent.TurnLog
import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.AuthorChatLine
import com.altatix.codereview.github.PullRequestHost
import com.altatix.git.GitCommand
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCommit
import com.altatix.notification.FailureReason
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/** An author's avatar image. */
class DashboardAvatar(val contentType: String, val bytes: ByteArray)

/** One event of a review or chat turn: started (naming the [turn] to follow again), answer or failed. */
data class DashboardEvent(val type: String, val text: String? = null, val turn: String? = null)

/** What the AI wrote about an author. */
data class AuthorText(val author: String, val text: String?)

/** One file's changes in a window. */
data class FileStat(val path: String, val commits: Int, val churn: Int, val authors: List<String>, val last: Long)

/**
 * The dashboard: cards about the codebase and its authors, read from the git history of the chosen
 * repository and branch, and the AI's insights, reviews and answers about an author.
 */
class DashboardManager(
    data: Path,
    private val folder: suspend () -> Path,
    private val history: suspend (Path, String) -> GitHistory,
    private val host: () -> PullRequestHost,
    private val scope: CoroutineScope,
    private val ask: suspend (String, String) -> String,
) {
    private val files = JsonFiles(data)
    /**
     * Turn logs by turn id, written by turn and read by followAuthorTurn.
     */
    private val turns = ConcurrentHashMap<String, TurnLog<DashboardEvent>>()

    /**
     * Weeks are keyed by the ISO date of their Monday. Sorting those strings also puts the weeks
     * in time order.
     */
    suspend fun pulse(range: DashboardRange) = commits(range).let { c ->
        mapOf(
            "commits" to c.size, "authors" to c.map { it.author }.distinct().size, "files" to stats(c).size,
            "added" to c.sumOf { it.files.sumOf { f -> f.added } }, "deleted" to c.sumOf { it.files.sumOf { f -> f.deleted } },
            "weeks" to c.groupingBy { week(it.time) }.eachCount().toSortedMap(),
        )
    }

    suspend fun hotSpots(range: DashboardRange, limit: Int = 10) = stats(commits(range)).take(limit)

    /**
     * A commit that touches several files in one area is listed once per file. distinct then
     * counts it once, because the repeats are the same object.
     */
    suspend fun areas(range: DashboardRange) = commits(range).flatMap { c -> c.files.map { area(it.path) to c } }.groupBy({ it.first }, { it.second })
        .map { (area, c) -> mapOf("area" to area, "commits" to c.distinct().size, "authors" to c.map { it.author }.distinct().size) }

    /** Each area's main author by lines changed, and that author's share. */
    suspend fun ownership(range: DashboardRange) = commits(range).flatMap { c -> c.files.map { Triple(area(it.path), c.author, it.added + it.deleted) } }
        .groupBy { it.first }.map { (area, lines) ->
            val by = lines.groupBy({ it.second }, { it.third }).mapValues { it.value.sum() }
            // On a tie, maxBy keeps the author met first in history order. For example, if alice
            // changed 300 lines of an area and bob 100, the owner is alice with a share of 75.
            val owner = by.maxBy { it.value }
            mapOf("area" to area, "owner" to owner.key, "share" to share(owner.value, by.values.sum()), "authors" to by.size)
        }

    suspend fun tests(range: DashboardRange) = commits(range).let { c ->
        val tested = c.count { it.files.any { f -> isTest(f.path) } }
        // A commit counts as tested when any of its paths contains "test" or "spec", in any case.
        mapOf("commits" to c.size, "withTests" to tested, "share" to share(tested, c.size))
    }

    suspend fun contributors(range: DashboardRange, limit: Int = 10) = people(commits(range)).take(limit)

    suspend fun rhythm(range: DashboardRange) = grid(commits(range))

    /** Files placed by how often and how much they change, with the medians that split the quadrants. */
    suspend fun quadrant(range: DashboardRange) = stats(commits(range)).let { s ->
        mapOf("files" to s.map { mapOf("path" to it.path, "commits" to it.commits, "churn" to it.churn) },
            "commits" to median(s.map { it.commits }), "churn" to median(s.map { it.churn }))
    }

    /** Files that change together, most often first, 20 pairs a page; huge commits say nothing of coupling. */
    suspend fun coupling(range: DashboardRange, page: Int) = commits(range).filter { it.files.size in 2..30 }.flatMap { c ->
        val paths = c.files.map { it.path }.sorted()
        paths.flatMapIndexed { i, a -> paths.drop(i + 1).map { a to it } }
    }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.let { pairs ->
        mapOf("page" to page, "more" to (pairs.size > (page + 1) * 20),
            "pairs" to pairs.drop(page.coerceAtLeast(0) * 20).take(20).map { mapOf("a" to it.key.first, "b" to it.key.second, "together" to it.value) })
    }

    suspend fun treemap(range: DashboardRange) = stats(commits(range)).groupBy { area(it.path) }
        .map { (area, s) -> mapOf("area" to area, "churn" to s.sumOf { it.churn }, "files" to s.map { mapOf("path" to it.path, "churn" to it.churn) }) }

    /** How many files were last changed within a week, a month, a quarter, or before. */
    suspend fun age(range: DashboardRange) = stats(commits(range)).groupingBy {
        // Whole days since the file's latest commit. A file last changed 7 days ago counts as
        // "week", and one changed 8 days ago counts as "month".
        val days = (System.currentTimeMillis() / 1000 - it.last) / 86_400
        AGES.entries.first { (_, most) -> days <= most }.key
    }.eachCount()

    /** Busy files that only one person changes. */
    suspend fun risk(range: DashboardRange) = stats(commits(range)).filter { it.authors.size == 1 }.take(20)
        .map { mapOf("path" to it.path, "owner" to it.authors[0], "commits" to it.commits, "churn" to it.churn) }

    suspend fun workMix(range: DashboardRange) = commits(range).groupingBy { kind(it.subject) }.eachCount()

    suspend fun commitSizes(range: DashboardRange) = commits(range).groupingBy { c ->
        val lines = c.files.sumOf { it.added + it.deleted }
        // Buckets are upper bounds checked in order: 10 changed lines is "tiny", 11 is "small",
        // and anything over 1000 is "huge".
        SIZES.entries.first { (_, most) -> lines <= most }.key
    }.eachCount()

    suspend fun authors(range: DashboardRange, q: String, limit: Int) =
        people(commits(range)).filter { q.isBlank() || (it["author"] as String).contains(q, ignoreCase = true) }.take(limit)

    suspend fun authorSummary(range: DashboardRange, author: String?) = summary(commits(range), author)

    /** The people who changed the same files, by the number of files shared. */
    suspend fun authorCollaborators(range: DashboardRange, author: String?, limit: Int) = commits(range).let { c ->
        val mine = mine(c, author).flatMap { it.files.map { f -> f.path } }.toSet()
        // Each (author, path) pair is kept once, so the count is files shared, not commits.
        c.filter { it.author != author }.flatMap { o -> o.files.filter { it.path in mine }.map { o.author to it.path } }.distinct()
            .groupingBy { it.first }.eachCount().entries.sortedByDescending { it.value }.take(limit).map { mapOf("author" to it.key, "files" to it.value) }
    }

    suspend fun authorCommits(range: DashboardRange, author: String?, limit: Int, page: Int, area: String?, file: String?, kind: String?): Map<String, Any> {
        // mine throws 404 when the author made no commits in the range. The filters that are given
        // combine with and, and kind uses the same subject rules as the other cards.
        val found = mine(commits(range), author).filter { c ->
            (area == null || c.files.any { area(it.path) == area }) && (file == null || c.files.any { it.path == file }) && (kind == null || kind(c.subject) == kind)
        }
        // total counts every match before paging. The page is 0-based and holds limit commits, in
        // the order the history gives them.
        return mapOf("total" to found.size, "page" to page, "commits" to found.drop(page.coerceAtLeast(0) * limit).take(limit).map(::shown))
    }

    suspend fun authorWork(range: DashboardRange, author: String?) = mine(commits(range), author).groupingBy { kind(it.subject) }.eachCount()

    suspend fun authorScores(range: DashboardRange, author: String?) = commits(range).let { scores(it, mine(it, author)) }

    /**
     * The text is null until insights have been written for this folder and author.
     */
    suspend fun authorInsights(range: DashboardRange, author: String?) = AuthorText(named(author), kept(INSIGHTS)[key(author)])

    suspend fun authorRhythm(range: DashboardRange, author: String?) = grid(mine(commits(range), author))

    suspend fun authorImpact(range: DashboardRange, author: String?, limit: Int) = stats(mine(commits(range), author)).sortedByDescending { it.churn }.take(limit)

    /** The areas an author changed, with their share of each area's lines. */
    suspend fun authorFootprint(range: DashboardRange, author: String?) = commits(range).let { c ->
        val mine = stats(mine(c, author)).groupBy { area(it.path) }.mapValues { s -> s.value.sumOf { it.churn } }
        val all = stats(c).groupBy { area(it.path) }.mapValues { s -> s.value.sumOf { it.churn } }
        // getValue cannot miss: the author's areas are drawn from the same commits as all. For
        // example, 120 of an area's 480 changed lines give a share of 25.
        mine.map { (area, lines) -> mapOf("area" to area, "churn" to lines, "share" to share(lines, all.getValue(area))) }
    }

    /** An author's files that were changed again, by anyone, within three weeks. */
    suspend fun authorRework(range: DashboardRange, author: String?, limit: Int) = commits(range).let { c ->
        mine(c, author).flatMap { m -> m.files.filter { f -> c.any { it.time in m.time + 1..m.time + REWORK && it.files.any { o -> o.path == f.path } } }.map { it.path } }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(limit).map { mapOf("path" to it.key, "reworked" to it.value) }
    }

    suspend fun authorReview(range: DashboardRange, author: String?) = AuthorText(named(author), kept(REVIEWS)[key(author)])

    suspend fun compareAuthors(range: DashboardRange, author: String?, with: String) = commits(range).let { c ->
        listOf(author, with.ifBlank { null }).map { summary(c, it) + ("scores" to scores(c, mine(c, it))) }
    }

    /**
     * An empty list means everyone who committed in the range. A named person with no commits
     * makes mine throw 404.
     */
    suspend fun team(range: DashboardRange, people: List<String>) = commits(range).let { c -> chosen(c, people).map { summary(c, it) } }

    suspend fun teamScores(range: DashboardRange, people: List<String>) = commits(range).let { c ->
        chosen(c, people).map { mapOf("author" to it) + scores(c, mine(c, it)) }
    }

    /** One commit of the branch, by its sha or a prefix of it, with up to [limit] files. */
    suspend fun commit(range: DashboardRange, sha: String, limit: Int): Map<String, Any> {
        // A blank sha is refused, because every sha starts with the empty prefix.
        if (sha.isBlank()) throw DashboardException("DASHBOARD_SHA", "Name the commit's sha.")
        val dir = folder()
        // The search covers the whole branch, not just the range. The first commit in history
        // order whose sha starts with the prefix is taken.
        val c = history(dir, branch(dir)).commits.firstOrNull { it.sha.startsWith(sha) }
            ?: throw DashboardException("DASHBOARD_NO_COMMIT", "No commit $sha on this branch.", 404)
        return shown(c) + mapOf("author" to c.author, "files" to c.files.take(limit), "more" to (c.files.size > limit))
    }

    suspend fun branches(): Map<String, Any> {
        val dir = folder()
        return mapOf("branches" to local(dir), "chosen" to branch(dir))
    }

    suspend fun chooseBranch(name: String): Map<String, Any> {
        val dir = folder()
        // Only existing local branches can be chosen. The choice is stored per folder, and from
        // then on commits and commit read that branch instead of HEAD.
        if (name !in local(dir)) throw DashboardException("DASHBOARD_NO_BRANCH", "No branch named $name.", 404)
        files.write(BRANCHES, kept(BRANCHES) + (dir.toString() to name))
        return branches()
    }

    suspend fun writeAuthorInsights(range: DashboardRange, author: String?, prompt: String?): AuthorText =
        written(INSIGHTS, author, ask(INSIGHTS_ROLE, "${prompt ?: "What stands out in this work?"}\n\n${brief(range, author)}"))

    /** The kept review unless a [fresh] one is asked for. */
    suspend fun writeAuthorReview(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean): AuthorText {
        // Without fresh, a stored review is returned without calling the model.
        if (!fresh) kept(REVIEWS)[key(author)]?.let { return AuthorText(named(author), it) }
        return written(REVIEWS, author, ask(REVIEW_ROLE, "${prompt ?: "Review this person's work."}\n\n${brief(range, author)}"))
    }

    fun startAuthorReview(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean): String =
        turn(author) { writeAuthorReview(range, author, prompt, fresh).text.orEmpty() }

    fun startAskAuthor(range: DashboardRange, author: String?, question: String, history: List<AuthorChatLine>, about: String?): String =
        turn(author) { askAuthor(range, author, question, history, about).text.orEmpty() }

    suspend fun askAuthor(range: DashboardRange, author: String?, question: String, history: List<AuthorChatLine>, about: String?): AuthorText {
        if (question.isBlank()) throw DashboardException("DASHBOARD_QUESTION", "Ask a question.")
        val said = history.joinToString("\n") { "${it.role}: ${it.text}" }
        // Earlier chat lines are sent as "role: text", one per line, after the facts about the
        // author and before the question.
        return AuthorText(named(author), ask(CHAT_ROLE, "${brief(range, author)}\n\n$said\n${about?.let { "About: $it\n" }.orEmpty()}Question: $question"))
    }

    /** A turn's events after [after]; null once it is gone. */
    fun followAuthorTurn(turnId: String, after: Long): Flow<Pair<Int, DashboardEvent>>? = turns[turnId]?.follow(after.toInt())

    /** The author's initials on a colour of their own; null for no one who committed in the range. */
    suspend fun avatar(range: DashboardRange, author: String): DashboardAvatar? {
        if (commits(range).none { it.author == author }) return null
        // Up to two initials from the first words of the name: "Ada Lovelace" gives "AL". The &
        // and < characters are escaped so the text cannot break the SVG markup.
        val initials = author.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            .replace("&", "&amp;").replace("<", "&lt;")
        // The hue comes from the name's hash; mod keeps it within 0 to 359 even when the hash is
        // negative, so the same name always gets the same colour.
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="64" height="64"><rect width="64" height="64" fill="hsl(${author.hashCode().mod(360)},50%,45%)"/>""" +
            """<text x="32" y="41" font-size="26" font-family="sans-serif" fill="#fff" text-anchor="middle">$initials</text></svg>"""
        return DashboardAvatar("image/svg+xml", svg.toByteArray())
    }

    /** The author's linked GitHub login and their pull requests in the range, read from GitHub. */
    suspend fun githubAccount(range: DashboardRange, author: String): Map<String, Any?> {
        // named turns a blank author into a missing-author refusal.
        val login = kept(LOGINS)[named(author.ifBlank { null })]
        // The GitHub window is the range's day count clamped to 1–92; a range with no day count
        // ("all") asks for 92. pulls stays null when no login is linked.
        val pulls = login?.let { l -> host().week(null, range.days?.coerceIn(1, 92) ?: 92).pulls.filter { it.author == l } }
        return mapOf("author" to author, "login" to login, "viewer" to host().github().login, "pulls" to pulls)
    }

    /** Links [login] to the author; a blank one unlinks. */
    suspend fun linkGitHub(range: DashboardRange, author: String, login: String): Map<String, Any?> {
        // A login is 1 to 39 letters, digits or dashes and must start with a letter or digit; a
        // blank login is allowed and unlinks.
        if (login.isNotBlank() && !LOGIN.matches(login)) throw DashboardException("DASHBOARD_LOGIN", "$login is not a GitHub login.")
        // Any old link is dropped first, so linking again replaces it rather than adding a second
        // one.
        val links = kept(LOGINS) - named(author)
        files.write(LOGINS, if (login.isBlank()) links else links + (author to login))
        return githubAccount(range, author)
    }

    private suspend fun commits(range: DashboardRange): List<GitHistoryCommit> {
        val dir = folder()
        val since = range.since()
        // For "all", since is Long.MIN_VALUE, so every commit passes the filter.
        return history(dir, branch(dir)).commits.filter { it.time >= since }
    }

    /**
     * The chosen branch for this folder, or HEAD when none has been chosen.
     */
    private fun branch(dir: Path) = kept(BRANCHES)[dir.toString()] ?: "HEAD"

    private suspend fun local(dir: Path) = GitCommand(dir).read("for-each-ref", "--format=%(refname:short)", "refs/heads").lines().filter { it.isNotBlank() }

    private fun named(author: String?) = author ?: throw DashboardException("DASHBOARD_AUTHOR", "Name an author.")

    /**
     * All per-author cards go through this check: no author is a 400, and no commits in the range
     * is a 404. Callers can rely on a non-empty list, so minOf and maxOf in summary cannot fail.
     */
    private fun mine(c: List<GitHistoryCommit>, author: String?) = named(author).let { a ->
        c.filter { it.author == a }.ifEmpty { throw DashboardException("DASHBOARD_NO_AUTHOR", "$a made no commits in this range.", 404) }
    }

    private fun chosen(c: List<GitHistoryCommit>, people: List<String>) = people.ifEmpty { c.map { it.author }.distinct() }

    private fun summary(c: List<GitHistoryCommit>, author: String?) = mine(c, author).let { m ->
        mapOf("author" to author, "commits" to m.size, "added" to m.sumOf { it.files.sumOf { f -> f.added } }, "deleted" to m.sumOf { it.files.sumOf { f -> f.deleted } },
            "files" to stats(m).size, "first" to m.minOf { it.time }, "last" to m.maxOf { it.time }, "areas" to m.flatMap { it.files.map { f -> area(f.path) } }.distinct())
    }

    /** Output, breadth and testing, 0 to 100, each against the busiest of the range. */
    private fun scores(all: List<GitHistoryCommit>, mine: List<GitHistoryCommit>) = mapOf(
        "output" to share(mine.size, all.groupingBy { it.author }.eachCount().values.max()),
        "breadth" to share(mine.flatMap { it.files.map { f -> area(f.path) } }.distinct().size, all.flatMap { it.files.map { f -> area(f.path) } }.distinct().size),
        "tests" to share(mine.count { it.files.any { f -> isTest(f.path) } }, mine.size),
        "fixes" to share(mine.count { kind(it.subject) == "fix" }, mine.size),
    )

    private fun people(c: List<GitHistoryCommit>) = c.groupBy { it.author }.map { (author, m) ->
        mapOf("author" to author, "commits" to m.size, "churn" to m.sumOf { it.files.sumOf { f -> f.added + f.deleted } }, "last" to m.maxOf { it.time })
    }.sortedByDescending { it["commits"] as Int }

    /**
     * Each FileStat holds the number of commits touching the path, the lines added plus deleted,
     * the distinct authors and the latest commit time. The list is sorted by commit count, then by
     * churn.
     */
    private fun stats(c: List<GitHistoryCommit>) = c.flatMap { commit -> commit.files.map { commit to it } }.groupBy { it.second.path }
        .map { (path, t) -> FileStat(path, t.size, t.sumOf { it.second.added + it.second.deleted }, t.map { it.first.author }.distinct(), t.maxOf { it.first.time }) }
        .sortedWith(compareByDescending<FileStat> { it.commits }.thenByDescending { it.churn })

    /** Commits by weekday (Monday first) and hour, in UTC. */
    private fun grid(c: List<GitHistoryCommit>) = List(7) { IntArray(24) }.also { g ->
        c.forEach { Instant.ofEpochSecond(it.time).atOffset(ZoneOffset.UTC).run { g[dayOfWeek.value - 1][hour]++ } }
    }

    private fun shown(c: GitHistoryCommit) = mapOf("sha" to c.sha, "time" to c.time, "subject" to c.subject, "kind" to kind(c.subject),
        "added" to c.files.sumOf { it.added }, "deleted" to c.files.sumOf { it.deleted })

    /** The facts about an author that the model is given. */
    private suspend fun brief(range: DashboardRange, author: String?): String = commits(range).let { c ->
        val m = mine(c, author)
        // The model gets the summary plus work kinds, scores, the author's 15 busiest files and
        // the first 30 subjects in history order, all as one JSON text.
        Json.write(summary(c, author) + mapOf("work" to m.groupingBy { kind(it.subject) }.eachCount(), "scores" to scores(c, m),
            "files" to stats(m).take(15).map { it.path }, "subjects" to m.take(30).map { it.subject }))
    }

    /**
     * The key includes the folder, so the same author name in two folders keeps separate texts.
     */
    private suspend fun key(author: String?) = "${folder()}#${named(author)}"

    /**
     * A missing store reads as an empty map.
     */
    private fun kept(name: String): Map<String, String> = files.read(name, object : TypeReference<Map<String, String>>() {}) { emptyMap() }

    private suspend fun written(name: String, author: String?, text: String): AuthorText {
        // Reads the whole map, sets this key and writes the whole map back.
        files.write(name, kept(name) + (key(author) to text))
        return AuthorText(named(author), text)
    }

    /** Runs [work] in the background as a turn that can be followed and picked up again. */
    private fun turn(author: String?, work: suspend () -> String): String {
        named(author)
        val id = UUID.randomUUID().toString()
        val log = TurnLog<DashboardEvent>().also { turns[id] = it }
        // "started" is emitted before the work launches, so anyone following the turn sees its id
        // first.
        log.emit(DashboardEvent("started", turn = id))
        scope.launch {
            try {
                log.emit(DashboardEvent("answer", work()))
            } catch (e: Exception) {
                // A failure becomes a "failed" event, and finish runs on every path, so followers
                // always see the turn end.
                log.emit(DashboardEvent("failed", FailureReason.of(e)))
            } finally {
                log.finish()
            }
        }
        return id
    }

    private companion object {
        const val BRANCHES = "branches.json"
        const val INSIGHTS = "insights.json"
        const val REVIEWS = "reviews.json"
        const val LOGINS = "github-logins.json"
        /**
         * Twenty-one days in seconds, the window authorRework uses.
         */
        const val REWORK = 21 * 86_400L
        val LOGIN = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})")
        val AGES = linkedMapOf("week" to 7L, "month" to 30L, "quarter" to 91L, "older" to Long.MAX_VALUE)
        val SIZES = linkedMapOf("tiny" to 10, "small" to 50, "medium" to 200, "large" to 1000, "huge" to Int.MAX_VALUE)
        /**
         * Kinds are tried in this order and the first match wins, so "Add test" is a "feature" and
         * a subject that matches none is "other".
         */
        val KINDS = linkedMapOf("fix" to Regex("\\b(fix|bug|hotfix)"), "feature" to Regex("\\b(feat|add)"), "refactor" to Regex("\\b(refactor|clean|rename)"),
            "test" to Regex("\\btest"), "docs" to Regex("\\b(doc|readme)"))
        const val INSIGHTS_ROLE = "You read a developer's git history and say in a few short points what stands out. Use only the facts given."
        const val REVIEW_ROLE = "You write a fair, specific review of a developer's work from their git history: strengths, risks, and one suggestion. Use only the facts given."
        const val CHAT_ROLE = "You answer questions about a developer's work from the facts of their git history given first. Say so when the facts do not tell."

        /**
         * The first path segment; a file with no folder belongs to "(root)".
         */
        fun area(path: String) = path.substringBefore('/', "(root)")
        fun isTest(path: String) = path.lowercase().let { "test" in it || "spec" in it }
        fun kind(subject: String) = subject.lowercase().let { s -> KINDS.entries.firstOrNull { it.value.containsMatchIn(s) }?.key ?: "other" }
        /**
         * Integer percent, rounded down: share(3, 7) is 42. A whole of 0 gives 0 instead of
         * dividing by zero.
         */
        fun share(part: Int, whole: Int) = if (whole == 0) 0 else part * 100 / whole
        fun median(values: List<Int>) = values.sorted().let { if (it.isEmpty()) 0 else it[it.size / 2] }
        /**
         * The Monday that starts the time's UTC week: a Wednesday date minus 2 days.
         */
        fun week(time: Long) = Instant.ofEpochSecond(time).atOffset(ZoneOffset.UTC).toLocalDate().let { it.minusDays(it.dayOfWeek.value - 1L) }.toString()
    }
}
