/*
 * Reads a branch's commit list with one git log, then attaches each commit's file changes. Changes
 * come from the commit store when they are there; otherwise one numstat run produces them, and the
 * new ones are saved to the store. The last history read is kept together with its folder and
 * resolved tip, so kept can serve it while the rev still resolves to the same commit.
 */
package com.altatix.dashboard

import com.altatix.git.GitCommand
import com.altatix.git.GitCommitStore
import com.altatix.git.GitFileChange
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCommit
import java.nio.file.Path

/** Reads a repository's history; each commit's file changes are read once and then kept in [store]. */
class GitLog(private val store: GitCommitStore) {
    // The last history read, by folder and tip: the views read the same history many times over.
    @Volatile private var last: Pair<String, GitHistory>? = null

    /** The history last read, while [rev] still points where it did then; else null. */
    suspend fun kept(folder: Path, rev: String): GitHistory? = last?.takeIf { it.first == tip(folder, rev) }?.second

    suspend fun read(folder: Path, rev: String): GitHistory {
        val git = GitCommand(folder)
        val tip = tip(folder, rev)
        // Fields are split on the unit separator with a limit of 4, so the subject stays whole as
        // the last field.
        val heads = git.read("log", "--format=%H%x1f%an%x1f%at%x1f%s", rev, "--").lines()
            .filter { it.isNotBlank() }.map { it.split('\u001f', limit = 4) }
        val kept = store.load(folder, heads.map { it[0] })
        // The numstat run happens only when some commit has no stored changes. Only the commits
        // the store lacks are saved.
        val read = if (heads.size > kept.size) changes(git, rev).filterKeys { it !in kept }.also { store.save(folder, it) } else emptyMap()
        return GitHistory(heads.map { (sha, author, time, subject) ->
            GitHistoryCommit(sha, author, time.toLong(), subject, kept[sha] ?: read[sha].orEmpty())
        }).also { last = tip to it }
    }

    /**
     * The tip combines the folder with the sha the rev resolves to, so a new commit or another
     * folder breaks the match.
     */
    private suspend fun tip(folder: Path, rev: String) = "$folder ${GitCommand(folder).read("rev-parse", "--verify", rev)}"

    // Every commit's line counts in one run; a binary file counts no lines.
    private suspend fun changes(git: GitCommand, rev: String): Map<String, List<GitFileChange>> =
        git.read("log", "--numstat", "--no-renames", "--format=%x1e%H", rev, "--").split('\u001e').mapNotNull { block ->
            val lines = block.trim().lines()
            // Each block after a record separator starts with a sha. The text before the first
            // separator is blank and gets dropped. A numstat line is added, deleted and path split
            // by tabs; a binary file shows "-", which counts as 0.
            lines.first().ifBlank { null }?.let { sha ->
                sha to lines.drop(1).mapNotNull { line ->
                    line.split('\t').takeIf { it.size == 3 }?.let { (added, deleted, path) -> GitFileChange(path, added.toIntOrNull() ?: 0, deleted.toIntOrNull() ?: 0) }
                }
            }
        }.toMap()
}
