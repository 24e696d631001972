/*
 * Assembles a page view of a change. ChangeManager.review supplies the refs, commits and changed
 * files, git supplies the repository name and commit shas, and each file gets its two sides unless
 * it is too large or binary.
 */
package com.altatix.codereview.presentation

import com.altatix.changes.ChangeManager
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationDiff
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.PresentationRef
import com.altatix.codereview.github.GitHubRepo
import com.altatix.git.GitReads

/** A change told as a page: both refs, its commits, and each file's two sides. */
class ChangePresentation(private val git: GitReads, private val changes: ChangeManager) {

    suspend fun presentation(base: String?, head: String?): PresentationBundle {
        // Blank refs are passed on as null, the same as refs that were not given.
        val r = changes.review(base?.ifBlank { null }, head?.ifBlank { null })
        val command = git.command()
        val origin = command.run("remote", "get-url", "origin").takeIf { it.ok }?.out?.trim()
        // The name comes from the origin remote when GitHubRepo.parse understands its URL.
        // Otherwise it is the last path segment of the repository's top folder.
        val repository = GitHubRepo.parse(origin)?.name ?: command.read("rev-parse", "--show-toplevel").trim().substringAfterLast('/')
        // `^{commit}` with `--verify --quiet` prints nothing for a ref that is not a commit, which
        // becomes null, and a null ref (the working tree) gives null without running git.
        suspend fun sha(ref: String?) = ref?.let { command.run("rev-parse", "--verify", "--quiet", "$it^{commit}").out.trim().ifEmpty { null } }
        val files = r.files.map { f ->
            val diff = if (f.added + f.deleted > MAX_LINES) null else changes.diff(r.from, r.head, f.path, f.oldPath).let { d ->
                // Binary files read as null on both sides: the page leaves them out.
                if (d.before == null && d.after == null) null else PresentationDiff(d.before, d.after)
            }
            PresentationFile(f.path, f.status, f.added, f.deleted, diff)
        }
        // The single commit's subject is the title only when there is exactly one commit.
        // Otherwise it reads as head against base, with "Working tree" when head is null.
        val title = r.commits.firstOrNull()?.subject?.takeIf { r.commits.size == 1 } ?: "${r.head ?: "Working tree"} against ${r.base}"
        return PresentationBundle(repository, title, PresentationRef(r.base, sha(r.base)), PresentationRef(r.head ?: "working tree", sha(r.head)), files,
            r.commits.map { "${it.sha.take(8)} ${it.subject}" })
    }

    private companion object {
        // A file changed more than this is listed but not shown.
        const val MAX_LINES = 5_000
    }
}
