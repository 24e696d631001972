/*
 * Runs one git invocation at a time as a child process rooted at dir, capturing the exit code,
 * standard output and standard error as text in a GitResult. run never throws on a git failure; it
 * returns the result for the caller to inspect. read turns a non-zero exit into a VcsException
 * with status 409 carrying git's own reason.
 */
package com.altatix.git

import com.altatix.vcs.VcsException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** One run of git: its exit code and what it printed. */
class GitResult(val code: Int, val out: String, val err: String) {
    /**
     * Any exit code other than 0 counts as a failure.
     */
    val ok: Boolean get() = code == 0

    /** git's own words for a failure, for the person to read. */
    val reason: String get() = (err.lines() + out.lines()).map { it.removePrefix("fatal: ").removePrefix("error: ").trim() }
        .firstOrNull { it.isNotEmpty() } ?: "git stopped with code $code"
}

/** Runs the git command in [dir]; the git features of the program all go through it. */
class GitCommand(val dir: Path) {

    /**
     * The blocking process work runs on the IO dispatcher and is interruptible, so cancelling the
     * coroutine interrupts waits that are still in progress.
     */
    suspend fun run(vararg args: String, env: Map<String, String> = emptyMap(), input: ByteArray? = null): GitResult =
        runInterruptible(Dispatchers.IO) {
            // -C makes git act as if started in dir, whatever this process's working directory is.
            val builder = ProcessBuilder(listOf("git", "-C", dir.toString()) + args)
            // English messages can be read back; no prompt or editor may wait for a person who is not there.
            builder.environment() += mapOf("LC_ALL" to "C", "GIT_TERMINAL_PROMPT" to "0", "GIT_EDITOR" to "true") + env
            val process = builder.start()
            try {
                // Standard error is drained on another thread while standard output is read here,
                // so a chatty error stream cannot fill its pipe and stall git.
                val err = CompletableFuture.supplyAsync { process.errorStream.readAllBytes() }
                // Standard input is always closed, even with no input, so a git command that reads
                // it sees end of input instead of waiting.
                process.outputStream.use { out -> input?.let { out.write(it) } }
                val out = process.inputStream.readAllBytes()
                // waitFor comes after standard output is fully read. By then git has closed its
                // output, so the exit code is ready.
                GitResult(process.waitFor(), out.decodeToString(), err.get().decodeToString())
            } finally {
                process.destroy()
            }
        }

    /** What git printed, when it succeeded; a refusal with git's reason otherwise. */
    suspend fun read(vararg args: String): String {
        val result = run(*args)
        // For example, an error line of "fatal: not a git repository ..." becomes the reason "not
        // a git repository ...".
        if (!result.ok) throw VcsException("GIT", result.reason, 409)
        return result.out
    }

    /** Whether the folder is inside a git work tree. */
    suspend fun isRepository(): Boolean = run("rev-parse", "--is-inside-work-tree").out.trim() == "true"
}
