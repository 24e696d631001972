/*
 * Keeps one open hunt per folder in a JSON file and changes it only through changed, which reads
 * the hunt, applies a change and writes the result under the shared lock. Writing a plan checks it
 * first, then starts a hunt or replaces the plan. Skipping a line needs a hunt, and adding an
 * entry without one does nothing.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.Stored
import com.altatix.findbugs.check.Check
import java.nio.file.Path
import java.util.UUID

/** Each folder's current hunt, in `<data>/hunts/<folder key>.json`. */
class HuntBook(private val data: Path) {
    fun current(root: Path): Hunt? = Stored.read(file(root), Hunt::class.java)

    /** Writes the plan: a new hunt when none is open, else the open hunt's plan replaced, its runs kept. */
    fun plan(root: Path, checks: List<Check>): Hunt {
        if (checks.isEmpty()) throw FindBugsException(400, "A plan needs at least one line.")
        if (checks.any { it.id.isBlank() || it.change.isBlank() }) throw FindBugsException(400, "Each line of a plan needs an id and the change it checks.")
        // Every id that comes more than once is named, so ids 1, 2, 1 report "1".
        val twice = checks.groupBy { it.id }.filterValues { it.size > 1 }.keys
        if (twice.isNotEmpty()) throw FindBugsException(400, "Line ids must differ: ${twice.joinToString()} comes more than once.")
        // Replacing the plan keeps every entry but drops skip reasons whose line is gone; a new
        // hunt gets a random id and the current time.
        return changed(root) { hunt ->
            hunt?.copy(plan = checks, skipped = hunt.skipped.filterKeys { id -> checks.any { it.id == id } })
                ?: Hunt(UUID.randomUUID().toString(), root.toString(), checks, startedAt = System.currentTimeMillis())
        }
    }

    fun skip(root: Path, check: String, why: String): Hunt {
        if (why.isBlank()) throw FindBugsException(400, "Say why the line is not checked.")
        // These throws leave the lock before any write, so the file stays as it was.
        return changed(root) { hunt ->
            if (hunt == null) throw FindBugsException(404, "No hunt has begun in this folder: write your plan with `plan` first.")
            if (hunt.check(check) == null) throw FindBugsException(404, "The plan has no line $check.")
            // Skipping a line again replaces its reason.
            hunt.copy(skipped = hunt.skipped + (check to why))
        }
    }

    /** Adds what happened to the open hunt; without one there is nothing to add it to. */
    fun add(root: Path, entry: HuntEntry) {
        // With no hunt, the change gives null, so nothing is written and the entry is not kept.
        changed(root) { hunt -> hunt?.copy(entries = hunt.entries + entry) }
    }

    /**
     * A null result writes nothing; since the lock is shared with every Stored read-modify-write,
     * hunt and issue changes in one process never interleave.
     */
    internal fun <T : Hunt?> changed(root: Path, change: (Hunt?) -> T): T = synchronized(Stored.lock) {
        val next = change(current(root))
        if (next != null) Stored.write(file(root), next)
        next
    }

    private fun file(root: Path): Path = data.resolve("hunts").resolve(Stored.key(root))
}
