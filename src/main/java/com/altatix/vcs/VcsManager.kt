/*
 * Answers version-control requests on the open folder by running git through GitCommand and
 * parsing its machine-readable output. Every public call starts with repo(), which reads the
 * folder anew and refuses when none is open or it is not a repository; inside keeps file paths
 * within the folder and ref rejects option-like names. Commands that reach a remote go through
 * talk, which picks credentials, rewrites the URL and hands the sign-in to the askpass script by
 * environment. fetch, pull and push all use it, switchTo may call fetch and commit may call push.
 * Most changing calls answer with a fresh status().
 */
package com.altatix.vcs

import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.git.GitCommand
import com.altatix.git.GitResult
import com.altatix.git.textOf
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant

/**
 * Version control of the open folder over the git command. Remotes are reached with the sign-in
 * [credentials] give, handed to git through an askpass script under [data]; commit messages and
 * conflict proposals come from the model behind [ask].
 */
class VcsManager(
    private val root: () -> Path?,
    private val data: Path,
    private val credentials: VcsCredentials = VcsCredentials.NONE,
    private val ask: suspend (prompt: String) -> String,
) {

    suspend fun status(): VcsStatus {
        val git = repo()
        // -z ends records with NUL so paths keep spaces and newlines, and --untracked-files=all
        // lists each untracked file instead of its folder.
        val out = git.read("status", "--porcelain=v2", "--branch", "-z", "--untracked-files=all")
        var branch: String? = null
        var upstream: String? = null
        var ahead = 0
        var behind = 0
        val files = ArrayList<VcsFile>()
        // The output ends with a NUL, so the last piece is empty and matches no case.
        val entries = out.split('\u0000').iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            // Headers set branch, null when detached, and counts: branch.ab +3 -1 gives ahead 3
            // and behind 1. A '2' record is followed by a separate NUL piece, its old path, which
            // entries.next() takes; XY such as .M splits into index . and worktree M.
            val f = entry.split(' ')
            // Porcelain v2: the path is the last field, after 8 (changed), 9 (renamed) or 10 (unmerged) others.
            when (entry.firstOrNull()) {
                '#' -> when (f[1]) {
                    "branch.head" -> branch = f[2].takeIf { it != "(detached)" }
                    "branch.upstream" -> upstream = f[2]
                    "branch.ab" -> { ahead = f[2].drop(1).toInt(); behind = f[3].drop(1).toInt() }
                }
                '1' -> files += VcsFile(entry.split(' ', limit = 9)[8], f[1].take(1), f[1].drop(1))
                '2' -> files += VcsFile(entry.split(' ', limit = 10)[9], f[1].take(1), f[1].drop(1), oldPath = entries.next())
                'u' -> files += VcsFile(entry.split(' ', limit = 11)[10], f[1].take(1), f[1].drop(1), conflicted = true)
                '?' -> files += VcsFile(entry.drop(2), "?", "?")
            }
        }
        return VcsStatus(branch, upstream, ahead, behind, operation(git), files)
    }

    suspend fun diff(path: String): VcsDiff {
        val git = repo()
        val file = inside(git, path)
        // The ./ prefix makes git read the path relative to the folder the command runs in; a
        // failed lookup means HEAD lacks the file.
        val before = git.run("show", "HEAD:./$path").takeIf { it.ok }?.out
        val after = textOf(file)
        // A file HEAD lacks is compared with nothing.
        val patch = if (before == null) git.run("diff", "--no-index", "--", "/dev/null", path).out else git.run("diff", "HEAD", "--", path).out
        // A before text holding a NUL byte is taken as binary and left out.
        return VcsDiff(path, before?.takeIf { '\u0000' !in it }, after, patch)
    }

    suspend fun commit(request: VcsCommitRequest): VcsCommitted {
        if (request.message.isBlank()) throw VcsException("NO_MESSAGE", "Write a commit message first.")
        if (request.paths.isEmpty() && !request.amend) throw VcsException("NOTHING_TO_COMMIT", "Choose the files to commit.")
        val git = repo()
        request.paths.forEach { inside(git, it) }
        // -A also stages deletions and new files among the chosen paths.
        if (request.paths.isNotEmpty()) git.read("add", "-A", "--", *request.paths.toTypedArray())
        // --only commits these paths alone, whatever else is staged.
        val args = listOf("commit", "-m", request.message) + (if (request.amend) listOf("--amend") else emptyList()) +
            (if (request.paths.isEmpty()) emptyList() else listOf("--only", "--") + request.paths)
        git.read(*args.toTypedArray())
        val sha = git.read("rev-parse", "HEAD").trim()
        // push throws on failure, so reaching the return with push asked means it was pushed.
        if (request.push) push()
        return VcsCommitted(sha, request.push)
    }

    /** Takes back the last commit, if it is not pushed, keeping its changes in the files. */
    suspend fun undoCommit(sha: String): VcsStatus {
        val git = repo()
        val head = git.run("rev-parse", "--verify", "--quiet", "HEAD").out.trim()
        // The given sha is peeled to a commit and must equal HEAD; an unborn HEAD or any other
        // commit is refused with 409.
        if (head.isEmpty() || git.run("rev-parse", "--verify", "--quiet", "${ref(sha)}^{commit}").out.trim() != head) {
            throw VcsException("NOT_LAST", "Only the last commit can be undone.", 409)
        }
        // Any remote-tracking branch containing HEAD counts as pushed.
        if (git.read("branch", "-r", "--contains", "HEAD").isNotBlank()) {
            throw VcsException("PUSHED", "That commit is pushed already; undoing it would rewrite shared history.", 409)
        }
        // --soft keeps the changes staged; a root commit has no HEAD~1, so deleting the ref HEAD
        // names leaves the branch unborn with index and files as they were.
        if (git.has("HEAD~1")) git.read("reset", "--soft", "HEAD~1")
        else git.read("update-ref", "-d", "HEAD")
        return status()
    }

    /** Puts [paths] back as HEAD has them; a file HEAD lacks is deleted. */
    suspend fun rollback(paths: List<String>): VcsStatus {
        val git = repo()
        // Each path is checked with inside, then cat-file -e splits those HEAD has from those it
        // lacks.
        val (tracked, added) = paths.partition { inside(git, it); git.run("cat-file", "-e", "HEAD:./$it").ok }
        if (tracked.isNotEmpty()) git.read("restore", "--source=HEAD", "--staged", "--worktree", "--", *tracked.toTypedArray())
        added.forEach {
            // Unstaging a file that was never added can fail; its result is ignored and the file
            // is deleted either way.
            git.run("rm", "--cached", "--quiet", "--", it)
            Files.deleteIfExists(inside(git, it))
        }
        return status()
    }

    suspend fun log(request: VcsLogRequest): VcsLog {
        val git = repo()
        if (request.branch == null && !git.has("HEAD")) return VcsLog(emptyList(), false)
        // limit is held to 1..1000 and a negative offset to 0; limit 50 asks git for 51, and 51
        // back sets more while 50 are returned.
        val limit = request.limit.coerceIn(1, 1000)
        // One more than asked tells whether there is a next page.
        val args = mutableListOf("log", "--format=$FORMAT%x1e", "--skip=${request.offset.coerceAtLeast(0)}", "--max-count=${limit + 1}")
        if (request.text.isNotEmpty()) {
            // The search text matches commit messages, as an extended regex or as plain text.
            args += listOf("--grep=${request.text}", if (request.regex) "--extended-regexp" else "--fixed-strings")
            if (!request.case) args += "--regexp-ignore-case"
        }
        request.author?.let { args += "--author=$it" }
        request.since?.let { args += "--since=${Instant.ofEpochMilli(it)}" }
        args += request.branch?.let(::ref) ?: "HEAD"
        args += "--"
        args += request.paths
        val commits = commits(git.read(*args.toTypedArray()))
        return VcsLog(commits.take(limit), commits.size > limit)
    }

    suspend fun show(sha: String): VcsCommitDetail {
        val git = repo()
        // Fields 0 to 5 follow FORMAT, then the space-separated parents at 6 and the body at 7.
        val head = git.run("show", "--no-patch", "--format=$FORMAT%x1f%P%x1f%b", ref(sha))
        if (!head.ok) throw VcsException("NO_COMMIT", "$sha is not a commit here.", 404)
        val fields = head.out.split('\u001f')
        val files = ArrayList<VcsChange>()
        val names = git.read("show", "--format=", "--name-status", "-M", "-z", ref(sha)).split('\u0000').map { it.trim() }.filter { it.isNotEmpty() }.iterator()
        while (names.hasNext()) {
            val status = names.next()
            // A rename or copy names the old path before the new.
            val old = if (status[0] == 'R' || status[0] == 'C') names.next() else null
            // A status such as R086 is kept as its letter R.
            files += VcsChange(names.next(), status.take(1), old)
        }
        return VcsCommitDetail(commit(fields), fields[6].split(' ').filter { it.isNotBlank() }, fields.getOrElse(7) { "" }.trim(), files)
    }

    suspend fun branches(): List<VcsBranch> = repo().read(
        "for-each-ref", "--format=%(refname)%09%(objectname)%09%(upstream:short)%09%(HEAD)", "refs/heads", "refs/remotes",
    ).lines().filter { it.isNotBlank() }.map { it.split('\t') }.filterNot { it[0].endsWith("/HEAD") }.map { (ref, sha, upstream, head) ->
        val remote = ref.startsWith("refs/remotes/")
        // refs/remotes/origin/HEAD is filtered out above; %(HEAD) is * on the checked-out branch,
        // and an empty upstream becomes null.
        VcsBranch(ref.removePrefix("refs/heads/").removePrefix("refs/remotes/"), sha, remote, upstream.ifEmpty { null }, head == "*")
    }

    suspend fun checkout(name: String): VcsStatus {
        repo().read("checkout", ref(name))
        return status()
    }

    /** Checks out the branch [name], fetching first when it is not known here; the branch now checked out. */
    suspend fun switchTo(name: String): String {
        val git = repo()
        // Called only to refuse an empty or option-like name.
        ref(name)
        suspend fun known() = git.has("refs/heads/$name") ||
            git.read("for-each-ref", "--format=%(refname)", "refs/remotes/*/$name").isNotBlank()
        // Fetching happens only when the name is unknown and a remote exists.
        if (!known() && git.read("remote").isNotBlank()) {
            try { fetch() } catch (_: VcsException) { /* Unreachable remotes leave the answer to what is known. */ }
        }
        if (!known()) throw VcsException("NO_BRANCH", "$name is not a branch here, even after fetching, so nothing was checked out.", 404)
        // switch makes a local branch that tracks a remote one of the same name.
        git.read("switch", name)
        return git.read("branch", "--show-current").trim()
    }

    suspend fun createBranch(request: VcsBranchRequest): List<VcsBranch> {
        val git = repo()
        // check-ref-format --branch refuses names git cannot use, so nothing is created for them.
        if (!git.run("check-ref-format", "--branch", ref(request.name)).ok) throw VcsException("BAD_BRANCH", "${request.name} cannot be a branch name.")
        val args = if (request.checkout) listOf("switch", "-c", request.name) else listOf("branch", request.name)
        git.read(*(args + listOfNotNull(request.from?.let(::ref))).toTypedArray())
        return branches()
    }

    suspend fun fetch(): VcsStatus {
        val git = repo()
        val remote = remote(git)
        talk(git, remote, "fetch", "--prune", remote)
        return status()
    }

    /** Rebases the branch onto its remote; stopping on a conflict answers the status that shows it. */
    suspend fun pull(): VcsStatus {
        val git = repo()
        val remote = remote(git)
        val branch = current(git)
        // branch.<name>.merge such as refs/heads/main becomes main; without it the local branch
        // name is pulled.
        val merge = git.run("config", "branch.$branch.merge").out.trim().removePrefix("refs/heads/").ifEmpty { branch }
        try {
            talk(git, remote, "pull", "--rebase", remote, merge)
        } catch (e: VcsException) {
            // A rebase stopped by a conflict leaves an operation under way; then the status that
            // shows it is answered instead of the error.
            if (operation(git) == null) throw e
        }
        return status()
    }

    suspend fun push(): VcsStatus {
        val git = repo()
        val remote = remote(git)
        val branch = current(git)
        // Whether the branch has an upstream; without one --set-upstream is added so it gets one.
        val tracked = git.run("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}").ok
        try {
            talk(git, remote, *(listOf("push") + (if (tracked) emptyList() else listOf("--set-upstream")) + listOf(remote, branch)).toTypedArray())
        } catch (e: VcsException) {
            // talk marks a refused push REJECTED; its message is replaced with advice to pull
            // first.
            if (e.code == "REJECTED") throw VcsException("REJECTED", "The remote has commits this branch lacks: pull, then push.", 409)
            throw e
        }
        return status()
    }

    /** The commits of HEAD its upstream lacks; without an upstream, those on no remote at all. */
    suspend fun outgoing(): List<VcsCommit> {
        val git = repo()
        if (!git.has("HEAD")) return emptyList()
        // Without an upstream, --not --remotes keeps the commits no remote-tracking branch
        // reaches.
        val range = if (git.has("@{u}")) listOf("@{u}..HEAD") else listOf("HEAD", "--not", "--remotes")
        return commits(git.read(*(listOf("log", "--format=$FORMAT%x1e") + range).toTypedArray()))
    }

    suspend fun abort(): VcsStatus {
        val git = repo()
        val operation = operation(git) ?: throw VcsException("NOTHING_UNDER_WAY", "No merge, rebase or cherry-pick is under way.", 409)
        git.read(operation, "--abort")
        return status()
    }

    suspend fun continueRebase(): VcsStatus {
        val git = repo()
        val operation = operation(git) ?: throw VcsException("NOTHING_UNDER_WAY", "No merge, rebase or cherry-pick is under way.", 409)
        // Continues whichever operation is under way; a failure, such as files still unmerged, is
        // answered as CONFLICT.
        val result = git.run(operation, "--continue")
        if (!result.ok) throw VcsException("CONFLICT", result.reason, 409)
        return status()
    }

    suspend fun conflict(path: String): VcsConflict {
        val git = repo()
        val file = inside(git, path)
        // Stages 1, 2 and 3 of the index hold the common base, this side and the side merged in.
        val (base, ours, theirs) = (1..3).map { stage -> git.run("show", ":$stage:./$path").takeIf { it.ok }?.out }
        // Stage 1 is absent when both sides added the file, so only all three missing counts as no
        // conflict.
        if (base == null && ours == null && theirs == null) throw VcsException("NO_CONFLICT", "$path has no conflict.", 404)
        return VcsConflict(path, base, ours, theirs, textOf(file))
    }

    suspend fun resolve(request: VcsResolveRequest): VcsStatus {
        val git = repo()
        Files.writeString(inside(git, request.path), request.text)
        git.read("add", "--", request.path)
        return status()
    }

    /** git's own checks of the changes in [paths]: whitespace errors and leftover conflict markers. */
    suspend fun checks(paths: List<String>): List<VcsProblem> {
        if (paths.isEmpty()) return emptyList()
        val git = repo()
        val (tracked, untracked) = changed(git, paths, "--check")
        // Untracked files are checked against /dev/null, since diff HEAD does not list them.
        val output = tracked + untracked.map { git.run("diff", "--no-index", "--check", "--", "/dev/null", it).out }.joinToString("")
        // Only lines like src/a.kt:12: trailing whitespace. are kept; the offending lines git
        // echoes do not match.
        return output.lines().mapNotNull { PROBLEM.matchEntire(it) }.map { VcsProblem(it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3]) }
    }

    suspend fun message(paths: List<String>): VcsMessage {
        val git = repo()
        val (changes, untracked) = changed(git, paths)
        // Untracked files have no diff, so each is shown as its first 2,000 characters, or
        // (binary) when textOf gives null.
        val added = untracked.joinToString("") { "\nNew file $it:\n" + (textOf(inside(git, it))?.take(2_000) ?: "(binary)") }
        if ((changes + added).isBlank()) throw VcsException("NOTHING_TO_COMMIT", "These files have no changes.", 409)
        val prompt = "Write a git commit message for the changes below: a subject line of at most 72 characters in the " +
            "imperative mood, then, only if the change needs it, a blank line and a short body. Answer with the message alone.\n\n" +
            (changes + added).take(PROMPT_CHARS)
        return VcsMessage(unfenced(ask(prompt)))
    }

    suspend fun propose(request: VcsProposalRequest): VcsProposal {
        val conflict = conflict(request.path)
        val prompt = "The file ${request.path} has a merge conflict. Merge both sides, keeping the intent of each, and answer " +
            "with the whole merged file alone, without conflict markers.\n\n" +
            ("=== common base ===\n${conflict.base.orEmpty()}\n=== ours ===\n${conflict.ours.orEmpty()}\n=== theirs ===\n${conflict.theirs.orEmpty()}").take(PROMPT_CHARS)
        // The answer is unfenced and given a final newline, as a whole file.
        return VcsProposal(request.path, unfenced(ask(prompt)) + "\n")
    }

    /**
     * A new GitCommand is made each call, so a change of open folder takes effect at once.
     */
    private suspend fun repo(): GitCommand = GitCommand(root() ?: throw VcsException("NO_FOLDER", "Open a folder first.", 409)).also {
        if (!it.isRepository()) throw VcsException("NOT_GIT", "The open folder is not a git repository.", 409)
    }

    /** The diff of [paths] against HEAD with [options], and those of them git does not track yet. */
    private suspend fun changed(git: GitCommand, paths: List<String>, vararg options: String): Pair<String, List<String>> {
        paths.forEach { inside(git, it) }
        // With no HEAD yet the diff part is empty; ls-files --others --exclude-standard lists
        // files git neither tracks nor ignores.
        val diff = if (git.has("HEAD")) git.run("diff", "HEAD", *options, "--", *paths.toTypedArray()).out else ""
        return diff to git.read("ls-files", "--others", "--exclude-standard", "--", *paths.toTypedArray()).lines().filter { it.isNotBlank() }
    }

    /**
     * --verify --quiet makes this a plain yes or no for any revision, such as HEAD on an unborn
     * branch or @{u}.
     */
    private suspend fun GitCommand.has(rev: String) = run("rev-parse", "--verify", "--quiet", rev).ok

    private fun inside(git: GitCommand, path: String): Path {
        val file = git.dir.resolve(path).normalize()
        // normalize folds .. first, so a/../../b is refused; the folder itself is refused too, as
        // are a blank path and a dot.
        if (!file.startsWith(git.dir) || file == git.dir) throw VcsException("OUTSIDE", "$path is not in the open folder.")
        return file
    }

    /** A ref or sha the person gave; one that looks like an option never reaches git. */
    private fun ref(name: String): String {
        if (name.isBlank() || name.startsWith('-')) throw VcsException("BAD_REF", "\"$name\" is not a branch or commit.")
        return name
    }

    /**
     * Detached HEAD gives an empty name, refused with 409.
     */
    private suspend fun current(git: GitCommand): String =
        git.read("branch", "--show-current").trim().ifEmpty { throw VcsException("DETACHED", "Check out a branch first.", 409) }

    private suspend fun operation(git: GitCommand): String? {
        val dir = Path.of(git.read("rev-parse", "--absolute-git-dir").trim())
        // Markers are tried in insertion order; a MERGE_HEAD file, for one, answers merge.
        return OPERATIONS.entries.firstOrNull { (marker, _) -> Files.exists(dir.resolve(marker)) }?.value
    }

    /** The remote of the branch's upstream, else origin, else the only one. */
    private suspend fun remote(git: GitCommand): String {
        val remotes = git.read("remote").lines().filter { it.isNotBlank() }
        val branch = git.run("branch", "--show-current").out.trim()
        // Detached HEAD gives an empty branch, whose config lookup yields nothing, so origin or
        // the first remote is used.
        val configured = git.run("config", "branch.$branch.remote").out.trim()
        return configured.takeIf { it in remotes } ?: "origin".takeIf { it in remotes } ?: remotes.firstOrNull()
            ?: throw VcsException("NO_REMOTE", "This repository has no remote.", 409)
    }

    /** Runs a command that reaches [remote], signed in as the credentials say for its URL. */
    private suspend fun talk(git: GitCommand, remote: String, vararg args: String): GitResult {
        val url = git.run("remote", "get-url", remote).out.trim()
        val access = credentials.access(url)
        // insteadOf makes git use access.url wherever the remote's own URL appears, and an empty
        // credential.helper clears the helper list so the askpass answers are used.
        val result = if (access == null) git.run(*args) else git.run(
            // The URL is swapped for this one command only; nothing is written to the repository's config.
            "-c", "url.${access.url}.insteadOf=$url", "-c", "credential.helper=", *args,
            env = mapOf("GIT_ASKPASS" to askpass().toString(), "WTFCODE_GIT_USERNAME" to access.username, "WTFCODE_GIT_PASSWORD" to access.password),
        )
        // A refused push says "[rejected]" on a later line than the one the reason keeps.
        if (!result.ok) throw VcsException(if ("[rejected]" in result.err) "REJECTED" else "GIT", result.reason + (access?.let { " (signed in with ${it.note})" } ?: ""), 409)
        return result
    }

    /** A script that answers git's sign-in questions from the environment given to that one command. */
    private fun askpass(): Path {
        // Written once and reused; it reads only the two variables talk puts into each command's
        // environment.
        val script = data.resolve("git-askpass")
        if (!Files.exists(script)) {
            Files.createDirectories(data)
            // git calls the script with its prompt: one starting Username gets the user name, any
            // other the password.
            Files.writeString(script, "#!/bin/sh\ncase \"$1\" in Username*) printf '%s\\n' \"\$WTFCODE_GIT_USERNAME\" ;; *) printf '%s\\n' \"\$WTFCODE_GIT_PASSWORD\" ;; esac\n")
            Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"))
        }
        return script
    }

    /**
     * Each record ends with the 0x1e its callers append to FORMAT; trimming drops the newline git
     * puts between records.
     */
    private fun commits(out: String): List<VcsCommit> =
        out.split('\u001e').map { it.trim() }.filter { it.isNotEmpty() }.map { commit(it.split('\u001f')) }

    /**
     * %D such as HEAD -> main, origin/main becomes the two refs HEAD -> main and origin/main.
     */
    private fun commit(f: List<String>) =
        VcsCommit(f[0].trim(), f[1], f[2], f[3].toLongOrNull() ?: 0, f[4].split(", ").filter { it.isNotBlank() }, f[5])

    /**
     * An answer in a code fence loses its first line and everything from the last fence on, so
     * only the text inside is kept.
     */
    private fun unfenced(answer: String): String =
        answer.trim().let { if (it.startsWith("```")) it.substringAfter('\n').substringBeforeLast("```").trim() else it }

    private companion object {
        /**
         * %x1f separates fields; %at is author time in Unix seconds and %D the ref names.
         */
        const val FORMAT = "%H%x1f%an%x1f%ae%x1f%at%x1f%D%x1f%s"
        const val PROMPT_CHARS = 24_000
        /**
         * Matches the path:line: message lines of git diff --check.
         */
        val PROBLEM = Regex("^(.+?):(\\d+): (.+)$")
        val OPERATIONS = linkedMapOf(
            "rebase-merge" to "rebase", "rebase-apply" to "rebase", "MERGE_HEAD" to "merge",
            "CHERRY_PICK_HEAD" to "cherry-pick", "REVERT_HEAD" to "revert",
        )
    }
}
