/*
 * Reads the open folder's git repository through GitCommand: where HEAD stands with its refs and a
 * suggested pair of points to compare, per-line blame, and a file's text at a revision. Every read
 * builds a fresh GitCommand from root(), so a newly opened folder is used on the next call, and
 * having no folder gives 409. textOf applies to working-tree files the same text-or-binary rule
 * that file applies to git's output.
 */
package com.altatix.git

import com.altatix.workspace.WorkspaceException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path

/** What [file] holds; null when it is absent or binary (not UTF-8, or holding a NUL), as git shows no text lines of it. */
fun textOf(file: Path): String? =
    try { if (Files.isRegularFile(file)) Files.readString(file).takeIf { '\u0000' !in it } else null } catch (e: CharacterCodingException) { null }

/** One branch, tag or remote branch, with the commit it points at. */
data class GitRef(val name: String, val kind: String, val sha: String, val subject: String, val time: Long)

/** Where the open folder's repository stands, and which two points are worth comparing. */
data class GitInfo(
    val repository: String?,
    val branch: String?,
    val head: String?,
    val dirty: Boolean,
    val suggestedBase: String?,
    val suggestedHead: String?,
    val suggestion: String?,
    val refs: List<GitRef>,
)

/**
 * One commit named by blame, with fields taken from the porcelain header lines.
 */
data class GitBlameCommit(val sha: String, val author: String, val time: Long, val subject: String)

/** The commit of each line (by index), and those commits once each. */
data class GitLineBlame(val commits: List<GitBlameCommit>, val lines: List<String>)

/** Reads of the open folder's git repository. */
class GitReads(private val root: () -> Path?) {

    /**
     * Throws 409 when no folder is open; otherwise runs git in that folder.
     */
    fun command() = GitCommand(root() ?: throw WorkspaceException(409, "No folder is open"))

    suspend fun info(): GitInfo {
        val git = command()
        // A folder outside any work tree gets an all-empty answer instead of an error.
        if (!git.isRepository()) return GitInfo(null, null, null, false, null, null, null, emptyList())
        // With a detached HEAD there is no symbolic ref, so the output is empty and branch is
        // null.
        val branch = git.run("symbolic-ref", "--quiet", "--short", "HEAD").out.trim().ifEmpty { null }
        // Before the first commit HEAD does not resolve, so head is null.
        val head = git.run("rev-parse", "--verify", "--quiet", "HEAD").out.trim().ifEmpty { null }
        // Any line of porcelain status, including an untracked file, marks the tree dirty.
        val dirty = git.read("status", "--porcelain").isNotBlank()
        // Uses the origin remote's URL when there is one, and otherwise the work tree's top
        // folder.
        val repository = git.run("remote", "get-url", "origin").takeIf { it.ok }?.out?.trim()
            ?: git.read("rev-parse", "--show-toplevel").trim()
        // Fields are separated by tabs. The split stops at four, so a subject containing a tab
        // stays whole, and a line with fewer fields, such as the trailing empty one, is dropped.
        val refs = git.read("for-each-ref", "--format=%(refname)%09%(objectname)%09%(creatordate:unix)%09%(contents:subject)")
            .lines().mapNotNull { line ->
                val (ref, sha, time, subject) = line.split('\t', limit = 4).takeIf { it.size == 4 } ?: return@mapNotNull null
                // Prefixes are tried in the map's order. A ref under any other prefix, such as
                // refs/stash, is dropped.
                val kind = KINDS.entries.firstOrNull { ref.startsWith(it.key) } ?: return@mapNotNull null
                // A creation time that is not a number becomes 0.
                GitRef(ref.removePrefix(kind.key), kind.value, sha, subject, time.toLongOrNull() ?: 0)
            }.filterNot { it.kind == "remote" && it.name.endsWith("/HEAD") }
        // "main" is preferred over "master" when both are local branches.
        val main = listOf("main", "master").firstOrNull { name -> refs.any { it.kind == "branch" && it.name == name } }
        // True when HEAD has a parent, so HEAD~1 is comparable; false on the first commit or
        // before any commit.
        val parent = git.run("rev-parse", "--verify", "--quiet", "HEAD~1").ok
        // A side branch is compared with the main one; on the main branch, the uncommitted work or else the last commit.
        val (base, compared, suggestion) = when {
            // For example, on branch feature with a local main, the suggestion is main as the base
            // and feature as the head.
            branch != null && main != null && branch != main -> Triple(main, branch, "What $branch changes against $main")
            // A null head here means comparing HEAD with the working tree.
            dirty && head != null -> Triple("HEAD", null, "The changes not committed yet")
            // Reached only on a clean tree, or a dirty one before the first commit, that is on the
            // main branch or has no main branch. A single-commit, clean repository falls through
            // to no suggestion.
            parent -> Triple("HEAD~1", "HEAD", "The last commit")
            else -> Triple(null, null, null)
        }
        return GitInfo(repository, branch, head, dirty, base, compared, suggestion, refs)
    }

    suspend fun blame(path: String): GitLineBlame {
        // The "--" keeps the path from being read as a revision or option.
        val result = command().run("blame", "--porcelain", "--", path)
        // A blame failure, such as an untracked or missing path, is answered as 404 with git's
        // reason.
        if (!result.ok) throw WorkspaceException(404, result.reason)
        // Keyed by sha in order of first appearance, each holding the key-value header fields that
        // porcelain output gives the first time a commit appears.
        val commits = LinkedHashMap<String, MutableMap<String, String>>()
        val lines = ArrayList<String>()
        // Holds the commit of the group now being read. Each header line sets it before that
        // group's other lines appear.
        var sha = ""
        for (line in result.out.lines()) {
            when {
                // Each tab-led line is one line of the file, so lines[i] is the sha of file line
                // i+1.
                line.startsWith('\t') -> lines += sha
                // A header is a 40-hex-digit sha followed by two or three numbers. getOrPut makes
                // sure a commit is known even when its fields came in an earlier group.
                HEADER.matches(line) -> sha = line.substringBefore(' ').also { commits.getOrPut(it) { HashMap() } }
                else -> line.split(' ', limit = 2).takeIf { it.size == 2 }?.let { (key, value) -> commits[sha]?.put(key, value) }
            }
        }
        // Missing fields become "" and a missing or non-numeric author-time becomes 0; porcelain
        // gives that time in Unix seconds.
        val found = commits.map { (sha, fields) ->
            GitBlameCommit(sha, fields["author"].orEmpty(), fields["author-time"]?.toLongOrNull() ?: 0, fields["summary"].orEmpty())
        }
        // commits holds each sha once, while lines may repeat it.
        return GitLineBlame(found, lines)
    }

    /** The text of [path] at [rev]; null when it is not there or is not text. */
    suspend fun file(rev: String, path: String): String? {
        // A revision starting with '-' gets null instead of being passed on, where git would read
        // it as an option.
        if (rev.startsWith('-')) return null
        // "./" makes the path relative to the open folder rather than the repository's top.
        val result = command().run("show", "$rev:./${path.trimStart('/')}")
        // A failed show, such as a path missing at that revision, and output containing a NUL both
        // give null.
        return result.out.takeIf { result.ok && '\u0000' !in it }
    }

    /**
     * KINDS is a linked map so its prefixes are tried in a fixed order. HEADER matches porcelain
     * header lines only.
     */
    private companion object {
        val KINDS = linkedMapOf("refs/heads/" to "branch", "refs/remotes/" to "remote", "refs/tags/" to "tag")
        val HEADER = Regex("^[0-9a-f]{40} \\d+ \\d+( \\d+)?$")
    }
}
