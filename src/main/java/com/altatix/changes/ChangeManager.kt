/*
 * Reads a change between a base and a head from git for review. It collects the changed files with
 * their status and line counts, the commits, the test cases the change touches, and the two sides
 * of one file. range resolves the base, the head and their merge-base, and every public method
 * starts with it. review then parses diff output, and cases builds on review by matching each test
 * file's declarations against the lines the diff touches. A null head means the working tree,
 * which is read from disk inside the repository folder; untracked files then join the review as
 * additions.
 */
package com.altatix.changes

import com.altatix.git.GitCommand
import com.altatix.git.GitReads
import com.altatix.git.textOf
import com.altatix.workspace.WorkspaceException

/**
 * status is git's one-letter code, M when name-status gave none; oldPath is set only when numstat
 * reports a rename.
 */
data class ChangedFile(val path: String, val oldPath: String?, val status: String, val added: Int, val deleted: Int)

/**
 * time is the author time in seconds since the epoch, 0 when it does not parse.
 */
data class ChangeCommit(val sha: String, val author: String, val time: Long, val subject: String)

/** What [head] (the files on disk when null) changes since it left [base], which is the commit [from]. */
data class ChangeReview(val base: String, val head: String?, val from: String, val files: List<ChangedFile>, val commits: List<ChangeCommit>)

/** A test case whose code the change adds or touches. */
data class ChangeCase(val path: String, val name: String, val line: Int, val status: String)

data class ChangeCases(val base: String, val head: String?, val cases: List<ChangeCase>)

/** One file before and after; a side where it is absent is null. */
data class ChangeDiff(val path: String, val basePath: String, val before: String?, val after: String?)

/** The changes of the open folder's repository between a base and a head, for review. */
class ChangeManager(private val git: GitReads) {

    /** With neither given, the comparison git suggests; a missing head means the files on disk. */
    suspend fun review(base: String?, head: String?): ChangeReview {
        // named is the base as given or suggested, compared is the head or null for the working
        // tree, and from is the merge-base sha.
        val (range, command) = range(base, head)
        val (named, compared, from) = range
        val status = HashMap<String, String>()
        // With -z the entries are NUL-separated: a code, then one path, or an old and a new path
        // for renames and copies, whose code carries a score such as R100. The old path is skipped
        // and only the first letter is kept, keyed by the new path.
        val parts = command.read("diff", "--name-status", "-M", "-z", from, *listOfNotNull(compared).toTypedArray()).split('\u0000').iterator()
        while (parts.hasNext()) {
            // Empty pieces, such as the one after the trailing NUL, are skipped.
            val code = parts.next().ifEmpty { continue }
            if (code[0] == 'R' || code[0] == 'C') parts.next()
            status[parts.next()] = code.take(1)
        }
        val files = ArrayList<ChangedFile>()
        // Each numstat entry is added, deleted and path joined by tabs; a binary file shows - for
        // both counts, which toIntOrNull turns into 0.
        val counts = command.read("diff", "--numstat", "-M", "-z", from, *listOfNotNull(compared).toTypedArray()).split('\u0000').iterator()
        while (counts.hasNext()) {
            val (added, deleted, path) = counts.next().split('\t').takeIf { it.size == 3 } ?: continue
            // A rename leaves the path empty and gives the old and the new path next.
            val old = if (path.isEmpty()) counts.next() else null
            val now = if (path.isEmpty()) counts.next() else path
            // A path that name-status did not list defaults to M.
            files += ChangedFile(now, old, status[now] ?: "M", added.toIntOrNull() ?: 0, deleted.toIntOrNull() ?: 0)
        }
        // Only a working-tree review lists untracked files, as additions whose count is their line
        // count on disk, or 0 when unreadable. A text ending in a newline counts one extra, so a,
        // b and a final newline count 3.
        if (compared == null) untracked(command).forEach { path ->
            files += ChangedFile(path, null, "A", text(command, path)?.lines()?.size ?: 0, 0)
        }
        // Commits run from the merge-base to the head, or to HEAD for the working tree, with
        // fields split on the unit separator.
        val commits = command.read("log", "--format=%H%x1f%an%x1f%at%x1f%s", "$from..${compared ?: "HEAD"}").lines().filter { it.isNotBlank() }
            .map { it.split('\u001f') }.map { (sha, author, time, subject) -> ChangeCommit(sha, author, time.toLongOrNull() ?: 0, subject) }
        return ChangeReview(named, compared, from, files.sortedBy { it.path }, commits)
    }

    /** The test cases of the changed test files whose lines the change adds or touches. */
    suspend fun cases(base: String?, head: String?): ChangeCases {
        // range is resolved again from the review's own base and head; the base is then non-null,
        // so no suggestion is looked up a second time.
        val review = review(base, head)
        val (_, command) = range(review.base, review.head)
        // Deleted files are left out. A file is a test file when TEST_FILE matches, for example
        // src/tests/a.py, login.spec.ts, UserTest.kt or test_api.py.
        val cases = review.files.filter { it.status != "D" && TEST_FILE.containsMatchIn(it.path) }.flatMap { file ->
            val text = (if (review.head == null) text(command, file.path) else git.file(review.head, file.path)) ?: return@flatMap emptyList()
            // In a new file every line counts as touched; otherwise the diff hunks decide.
            val touched = if (file.status == "A") (1..text.lines().size).toSet() else touched(command, review.from, review.head, file.path)
            // declared lists every function line in order, with a name only for cases, so a plain
            // function still ends the span of the case before it.
            val all = declared(text)
            // A case spans the lines up to the next declaration.
            all.mapIndexedNotNull { i, (line, name) ->
                val end = all.getOrNull(i + 1)?.first?.minus(1) ?: Int.MAX_VALUE
                name?.takeIf { touched.any { it in line..end } }?.let { ChangeCase(file.path, it, line, if (line in touched) "added" else "changed") }
            }
        }
        return ChangeCases(review.base, review.head, cases)
    }

    suspend fun diff(base: String?, head: String?, path: String?, basePath: String?): ChangeDiff {
        // A blank path is a 400 before any git call.
        if (path.isNullOrBlank()) throw WorkspaceException(400, "Name the file to compare.")
        val (range, command) = range(base?.ifBlank { null }, head?.ifBlank { null })
        val compared = range.second
        // The after side comes from disk for the working tree, else from the head commit; basePath
        // lets a renamed file be read under its old name on the merge-base side.
        val after = if (compared == null) text(command, path) else git.file(compared, path)
        return ChangeDiff(path, basePath ?: path, git.file(range.third, basePath ?: path), after)
    }

    /** The base as named, the head (null for the files on disk) and the commit where the head left the base. */
    private suspend fun range(base: String?, head: String?): Pair<Triple<String, String?, String>, GitCommand> {
        val command = git.command()
        // Every public method needs a repository, otherwise it fails with a 409.
        if (!command.isRepository()) throw WorkspaceException(409, "The open folder is not a git repository.")
        // The suggestion is asked for only when no base is given. With a base but no head, the
        // head is the working tree; with neither, it is the suggested head, which may itself be
        // null.
        val info = if (base == null) git.info() else null
        val named = base ?: info?.suggestedBase ?: "HEAD"
        val compared = if (base == null && head == null) info?.suggestedHead else head
        // Names starting with a dash are refused, so git never reads them as options.
        if (listOfNotNull(named, compared).any { it.startsWith('-') }) throw WorkspaceException(400, "That is not a commit.")
        // The merge-base is the commit where the head left the base; if git fails here, one of the
        // names is not a commit, which is a 404.
        val from = command.run("merge-base", named, compared ?: "HEAD")
        if (!from.ok) throw WorkspaceException(404, "$named or ${compared ?: "HEAD"} is not a commit here.")
        return Triple(named, compared, from.out.trim()) to command
    }

    /** The head-side lines of [path] that the change adds, or next to which it deletes. */
    private suspend fun touched(command: GitCommand, from: String, head: String?, path: String): Set<Int> =
        HUNK.findAll(command.read("diff", "-U0", from, *listOfNotNull(head).toTypedArray(), "--", path)).flatMap { hunk ->
            val start = hunk.groupValues[1].toInt()
            val count = hunk.groupValues[2].ifEmpty { "1" }.toInt()
            // A pure deletion has count 0 and a start at the line before it, so that line stands
            // for it; a deletion at the top of the file gives 0, raised to 1.
            if (count == 0) sequenceOf(start.coerceAtLeast(1)) else (start until start + count).asSequence()
        }.toSet()

    /** The line of each function or case declared in [text], with its name when it is a test case. */
    private fun declared(text: String): List<Pair<Int, String?>> {
        // annotated carries a test annotation seen on an earlier line to the next function
        // declaration, then resets.
        var annotated = false
        return text.lines().mapIndexedNotNull { index, line ->
            if (ANNOTATION.containsMatchIn(line)) annotated = true
            // A call such as it('logs in' declares a case named by its string, and it leaves
            // annotated as it was.
            CALL.find(line)?.let { return@mapIndexedNotNull index + 1 to it.groupValues[1] }
            // METHOD has one group per declaration form, and the first non-empty group is the
            // name; lines with no declaration are dropped.
            val method = METHOD.find(line)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            // A function is a case when a test annotation is on it or its name says so.
            val case = annotated || method.startsWith("test", ignoreCase = true)
            annotated = false
            index + 1 to method.takeIf { case }
        }
    }

    private suspend fun untracked(command: GitCommand) =
        command.read("ls-files", "--others", "--exclude-standard", "-z").split('\u0000').filter { it.isNotEmpty() }

    private fun text(command: GitCommand, path: String): String? {
        val file = command.dir.resolve(path).normalize()
        // A path that normalizes to outside the repository folder, such as ../x, reads as null.
        return if (file.startsWith(command.dir)) textOf(file) else null
    }

    private companion object {
        val TEST_FILE = Regex("(^|/)(tests?|spec|__tests__)/|[._-](test|spec)\\.[^/]+$|Tests?\\.[^/]+$|(^|/)test_[^/]+$")
        /**
         * MULTILINE lets ^ match every hunk header in the whole diff.
         */
        val HUNK = Regex("^@@ -\\S+ \\+(\\d+)(?:,(\\d+))? @@", RegexOption.MULTILINE)
        val ANNOTATION = Regex("@(Test|ParameterizedTest|RepeatedTest)\\b")
        val METHOD = Regex("\\b(?:fun\\s+`([^`]+)`|fun\\s+(\\w+)\\s*\\(|void\\s+(\\w+)\\s*\\(|def\\s+(\\w+)\\s*\\(|func\\s+(\\w+)\\s*\\()")
        val CALL = Regex("\\b(?:it|test)\\s*\\(\\s*['\"`]([^'\"`]+)")
    }
}
