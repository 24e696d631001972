/*
 * Keeps a file watch on the open folder and lists the coding-agent processes working in it. follow
 * replaces the watch when another folder opens. A daemon thread per folder registers every
 * subfolder, gathers events that arrive close together into one batch, and passes the changed file
 * paths, relative to the root, to the workspace's refresh. DesktopEvents feeds the same refresh,
 * one path per line of stdin.
 */
package com.altatix.workspace.watch

import com.altatix.workspace.DefaultWorkspaceManager
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** A coding agent at work in the open folder; [folder] is where in it, "" at its top. */
data class WatchedAgent(val pid: Long, val name: String, val folder: String)

/**
 * Watches the open folder: the files on disk, whose changes go to the workspace, and the coding
 * agents working in it, which may be changing the same files.
 */
class AgentWatcher(private val workspace: DefaultWorkspaceManager) {
    /**
     * The root with its service, so follow can tell whether the open folder has changed.
     */
    private var watching: Pair<Path, WatchService>? = null

    /** Follows the folder that is open now, leaving the one followed before. */
    @Synchronized
    fun follow() {
        val root = workspace.root
        if (watching?.first == root) return
        // Closing the service makes the old thread's take or poll throw
        // ClosedWatchServiceException, which ends its loop.
        watching?.second?.close()
        watching = null
        if (root == null) return
        val service = FileSystems.getDefault().newWatchService()
        watching = root to service
        Thread.ofPlatform().daemon().name("file-watch").start { watch(root, service) }
    }

    /** The coding-agent processes whose working folder is inside the open folder. */
    fun agents(): List<WatchedAgent> {
        val root = workspace.root ?: return emptyList()
        return ProcessHandle.allProcesses().toList().mapNotNull { process ->
            val info = process.info()
            // An agent started from a script runs as its interpreter with the script's path first among the arguments.
            val words = listOfNotNull(info.command().orElse(null)) + info.arguments().orElse(emptyArray()).take(2)
            // Only the last path segment is compared, so a full path and a bare command match
            // alike; a process whose command and first two arguments name no known agent is
            // dropped.
            val name = words.map { it.substringAfterLast('/') }.firstOrNull { it in AGENTS } ?: return@mapNotNull null
            // The working folder is known from /proc, so only where there is one.
            val cwd = runCatching { Files.readSymbolicLink(Path.of("/proc/${process.pid()}/cwd")) }.getOrNull()
            // Path.startsWith compares whole components, so a sibling folder sharing a name prefix
            // is not matched; an agent at the root itself gets an empty folder.
            cwd?.takeIf { it.startsWith(root) }?.let { WatchedAgent(process.pid(), name, root.relativize(it).toString()) }
        }
    }

    private fun watch(root: Path, service: WatchService) {
        val keys = HashMap<WatchKey, Path>()
        fun register(dir: Path) {
            // A WatchService reports only a folder's direct children, so every parent of a walked
            // entry, plus dir itself, gets its own key; a folder that fails to register is
            // skipped.
            DefaultWorkspaceManager.walk(dir).map { dir.resolve(it).parent }.plus(dir).distinct()
                .forEach { runCatching { keys[it.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it } }
        }
        register(root)
        try {
            while (true) {
                val changed = LinkedHashSet<Path>()
                var key: WatchKey? = service.take()
                // Changes that come together, as a save or a checkout makes them, go out as one batch.
                while (key != null) {
                    val dir = keys[key]
                    key.pollEvents().forEach { event ->
                        val path = dir?.resolve(event.context() as Path) ?: return@forEach
                        // A folder created after the start is registered at once, so changes
                        // inside it are seen too.
                        if (event.kind() == ENTRY_CREATE && Files.isDirectory(path)) register(path)
                        changed.add(path)
                    }
                    // Without reset the key is never queued again, and later changes in its folder
                    // would go unseen.
                    key.reset()
                    // Keeps draining until 200 ms pass with no new key; that quiet gap closes the
                    // batch.
                    key = service.poll(200, TimeUnit.MILLISECONDS)
                }
                val files = changed.filterNot { Files.isDirectory(it) }.map { root.relativize(it).toString() }
                // This plain thread waits for refresh to finish before it takes the next batch.
                if (files.isNotEmpty()) runBlocking { workspace.refresh(files) }
            }
        } catch (_: ClosedWatchServiceException) {
            // Another folder was opened.
        } catch (_: InterruptedException) {
        }
    }
}

private val AGENTS = setOf("claude", "codex", "gemini", "aider", "cursor-agent", "copilot", "opencode", "goose", "amp", "qwen")

/** The desktop app watches files itself and reports each changed path on a line of stdin. */
class DesktopEvents(private val workspace: DefaultWorkspaceManager) {
    fun received(line: String) {
        val path = line.trim()
        // Blank lines are ignored; otherwise the caller's thread waits until refresh is done.
        if (path.isNotEmpty()) runBlocking { workspace.refresh(listOf(path)) }
    }
}
