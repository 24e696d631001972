/*
 * Starts language server processes for the languages found in an opened folder and keeps one per
 * folder and language until it is refreshed or the JVM exits. warm maps file names to languages
 * through SourceParser, reuses a live process for a pair, and otherwise looks for the command's
 * executable on the search path before launching it. refresh destroys and relaunches every server
 * whose folder contains, or lies inside, a changed directory. Both public methods synchronize on
 * the instance, and that lock guards the shared started map.
 */
package com.altatix.languagehost

import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts, ahead of the first question, the language servers this machine has for the languages of
 * an opened folder, one per folder and language; a server that is missing or fails is skipped.
 */
class ServerWarmer(
    private val commands: Map<String, List<String>> = COMMANDS,
    private val path: List<Path> = System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }.map { Path.of(it) },
) {
    // Keyed by folder and language. An entry whose process has died stays here until the next warm
    // replaces it.
    private val started = HashMap<Pair<Path, String>, Process>()

    /** The languages whose servers were started for [root]. */
    @Synchronized
    fun warm(root: Path, files: List<String>): List<String> {
        val languages = files.mapNotNull(SourceParser::languageOf).toSet()
        return languages.filter { language ->
            val key = root to language
            if (started[key]?.isAlive == true) return@filter true
            val command = commands[language] ?: return@filter false
            // Only the first command word is looked up. A language whose server is in no PATH
            // directory is left out of the result instead of failing.
            if (path.none { Files.isExecutable(it.resolve(command.first())) }) return@filter false
            start(key, command)
        }
    }

    /** Restarts the servers of the folders that hold [dir] or lie in it, so they see a changed runtime. */
    @Synchronized
    fun refresh(dir: Path) {
        // Path.startsWith compares whole name elements. Refreshing /a/b restarts servers for /a
        // and /a/b/c, but not for /a2.
        started.keys.filter { dir.startsWith(it.first) || it.first.startsWith(dir) }.forEach { key ->
            started.remove(key)?.destroy()
            commands[key.second]?.let { start(key, it) }
        }
    }

    // Returns false when launching throws, and then nothing is stored for the key. Each successful
    // launch registers its own shutdown hook that destroys the process.
    private fun start(key: Pair<Path, String>, command: List<String>): Boolean = runCatching {
        ProcessBuilder(command).directory(key.first.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            .also { process -> started[key] = process; Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }
    }.isSuccess

    companion object {
        val COMMANDS = mapOf(
            "kotlin" to listOf("kotlin-language-server"),
            "java" to listOf("jdtls"),
            "python" to listOf("pyright-langserver", "--stdio"),
            "javascript" to listOf("typescript-language-server", "--stdio"),
        )
    }
}
