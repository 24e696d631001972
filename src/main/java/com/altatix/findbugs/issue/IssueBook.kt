/*
 * Keeps each folder's reported bugs as a JSON list and records each new one in the folder's hunt.
 * Adding checks the title and looks up the named run in the history. It appends the issue under
 * the shared lock, then adds a Reported entry to the hunt. Changing an issue rewrites the list
 * with that one item replaced.
 */
package com.altatix.findbugs.issue

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.Stored
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.RunHistory
import java.nio.file.Path
import java.util.UUID

/** One edit of a suggested fix: [find] replaced by [replace] in [path]. */
data class IssueEdit(val path: String = "", val find: String = "", val replace: String = "")

/** The fix a reporter suggests, with why it fixes the bug. */
data class IssueFix(val why: String = "", val edits: List<IssueEdit> = emptyList(), val applied: List<String> = emptyList())

/** A bug as the agent reports it; [run] names the run that showed it. */
data class IssueReport(
    val title: String = "",
    val what: String = "",
    val steps: List<String> = emptyList(),
    val expected: String? = null,
    val actual: String? = null,
    val severity: String? = null,
    val run: String? = null,
    val check: String? = null,
    val fix: IssueFix? = null,
)

/** A reported bug as it is kept, with the pictures of the run that showed it. */
data class BugIssue(
    val id: String = "",
    val root: String = "",
    val title: String = "",
    val what: String = "",
    val steps: List<String> = emptyList(),
    val expected: String? = null,
    val actual: String? = null,
    val severity: String? = null,
    val run: String? = null,
    val check: String? = null,
    val pictures: List<String> = emptyList(),
    val fix: IssueFix? = null,
    val state: String = "OPEN",
    val createdAt: Long = 0,
)

/** Each folder's reported bugs, in `<data>/issues/<folder key>.json`. */
class IssueBook(private val data: Path, private val history: RunHistory) {
    /**
     * An absent file reads as an empty list.
     */
    fun list(root: Path): List<BugIssue> = Stored.readList(file(root), BugIssue::class.java)

    fun add(root: Path, report: IssueReport): BugIssue {
        if (report.title.isBlank()) throw FindBugsException(400, "An issue needs a title.")
        // A named run must exist; a report without a run skips the lookup and gets no pictures.
        val run = report.run?.let { id -> history.find(id) ?: throw FindBugsException(404, "No run has the id $id.") }
        // The title is trimmed and other text kept as given; the report's check wins over the
        // run's, and the pictures always come from the run.
        val issue = BugIssue(
            UUID.randomUUID().toString(), root.toString(), report.title.trim(), report.what, report.steps, report.expected,
            report.actual, report.severity, report.run, report.check ?: run?.check, run?.pictures.orEmpty(), report.fix,
            createdAt = System.currentTimeMillis(),
        )
        // Reading and writing inside the lock keeps two adds in one process from losing each
        // other.
        synchronized(Stored.lock) { Stored.write(file(root), list(root) + issue) }
        // Written after the issue and outside its lock; with no open hunt, HuntBook.add keeps
        // nothing, so the issue stays without a hunt entry.
        HuntBook(data).add(root, HuntEntry.Reported(issue.check, issue.id))
        return issue
    }

    /** Changes one kept issue; null when it is not kept. */
    fun change(root: Path, id: String, change: (BugIssue) -> BugIssue): BugIssue? = synchronized(Stored.lock) {
        val kept = list(root)
        // The first issue with the id is changed; an unknown id returns null and writes nothing.
        val changed = kept.firstOrNull { it.id == id }?.let(change) ?: return null
        // Every other issue is written back unchanged and in its place.
        Stored.write(file(root), kept.map { if (it.id == id) changed else it })
        changed
    }

    /**
     * Uses the same folder key as the hunt file, under issues instead of hunts.
     */
    private fun file(root: Path): Path = data.resolve("issues").resolve(Stored.key(root))
}
