/*
 * Works out what a review covers in a Git folder by running git as a child process: a base, a head
 * and the files that differ between them. The base defaults to the fork point from the first
 * default branch git knows. With no head, the range runs to the working tree and also counts
 * untracked files.
 */
package com.altatix.findbugs

import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** A Git review range of a folder and the files it changes. */
data class ReviewRange(val root: String, val base: String, val head: String, val files: List<ChangedFile>)

/**
 * status is "added", "deleted" or "modified", taken from the first letter of git's name-status
 * line.
 */
data class ChangedFile(val path: String, val status: String)

/** Resolves a review range: the given base and head, else the branch's fork point from the default branch to the working tree. */
object ReviewChanges {
    fun read(root: Path, base: String?, head: String?): ReviewRange {
        // Any git failure here, git not being installed included, is answered as not a Git folder.
        git(root, "rev-parse", "--git-dir") ?: throw FindBugsException(400, "$root is not a Git folder.")
        // Candidates are tried in order and the first merge-base git answers wins; when none
        // answers, the base is HEAD itself, so only uncommitted changes show.
        val from = base?.let { resolve(root, it) }
            ?: listOf("origin/HEAD", "origin/main", "origin/master", "main", "master")
                .firstNotNullOfOrNull { git(root, "merge-base", "HEAD", it) }
            ?: resolve(root, "HEAD")
        val to = head?.let { resolve(root, it) }
        // listOfNotNull drops a missing head, so the diff runs from base to the working tree; a
        // failed diff gives no files rather than an error.
        val diff = git(root, *listOfNotNull("diff", "--name-status", "--no-renames", from, to).toTypedArray()).orEmpty()
        // Each line is "<letter>\t<path>"; with renames off, every letter but A and D, such as M
        // or T, counts as modified.
        val files = diff.lines().filter(String::isNotBlank).map { line ->
            ChangedFile(line.substringAfter('\t'), when (line.first()) { 'A' -> "added"; 'D' -> "deleted"; else -> "modified" })
        }
        // Files not yet added to Git belong to a working-tree range too.
        val untracked = if (to == null) git(root, "ls-files", "--others", "--exclude-standard").orEmpty().lines().filter(String::isNotBlank).map { ChangedFile(it, "added") } else emptyList()
        return ReviewRange(root.toString(), from, to ?: "working tree", files + untracked)
    }

    private fun resolve(root: Path, rev: String): String {
        // Keeps a revision from being read by git as an option.
        require(!rev.startsWith("-")) { "A revision cannot start with '-'." }
        // ^{commit} makes git peel tags to commits and refuse trees or blobs; the full hash is
        // returned.
        return git(root, "rev-parse", "--verify", "--quiet", "$rev^{commit}") ?: throw FindBugsException(404, "No commit $rev in $root.")
    }

    // The trimmed output, or null when git fails.
    private fun git(root: Path, vararg args: String): String? {
        val process = ProcessBuilder(listOf("git", "-C", root.toString()) + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Output is read to its end before the wait, so a large output cannot stall git on a full
        // pipe; the 30-second limit starts only after that.
        val out = process.inputStream.bufferedReader().readText()
        return if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) out.trim() else null
    }
}
