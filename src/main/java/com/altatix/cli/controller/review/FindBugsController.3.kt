package com.altatix.cli.controller.review

import com.altatix.client.response.AgentEvent
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.target.LocalApp
import com.altatix.findbugs.target.LocalApps
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

class FindBugsController internal constructor(
    internal val findBugs: FindBugs,
    private val origins: () -> List<String>,
    private val port: Int,

    /** Undoes code edits by id. */
    private val writer: CodeWriter,
    /** The current workspace folder, resolved per call. */
    private val workspace: () -> Path?,
    /** What is serving from the given workspace folder. */
    internal val serving: suspend (Path) -> Map<Long, String>,
) {
    /**
     * Reduces the forwarded run to how it ended: interrupted with the failure reason if one was
     * seen, else finished.
     */
    internal suspend fun ended(events: Flow<Pair<Int, AgentEvent>>): HuntEnd {
        var failure: String? = null
        events.collect { (id, event) ->
            when (event) {
                is AgentEvent.Failed -> if (event.agentId == id) failure = event.reason
                is AgentEvent.Error -> if (event.agentId == null) failure = event.message
                else -> Unit
            }
        }
        return failure?.let { HuntEnd("interrupted", it) } ?: HuntEnd("finished")
    }

    /**
     * The local apps for the workspace: this server's port, the loopback ports the browser asked
     * from, and whatever is serving from the workspace folder.
     */
    internal suspend fun apps(call: ApplicationCall): List<LocalApp> {
        val root = workspace()
        // The set keeps this server's port once even if the browser asked from it too.
        return LocalApps.find(root, origins(), setOf(port) + asking(call), if (root != null) serving(root) else emptyMap())
    }

    /** The loopback ports named by the browser's Origin and Referer headers. */
    private fun asking(call: ApplicationCall): List<Int> = buildList {
        for (sent in listOfNotNull(call.request.headers["Origin"], call.request.headers["Referer"])) {
            val uri = runCatching { URI(sent) }.getOrNull()?.takeIf { it.host in LOOPBACK } ?: continue
            // URI.port is -1 when the header names no port, so such headers add nothing.
            add(uri.port.takeIf { it > 0 } ?: continue)
        }
    }

    /**
     * The last 1 MiB of a run's console, together with how many bytes before it were left out.
     */
    private fun tail(log: Path): Map<String, Any?> {
        return try {
            Files.newByteChannel(log).use { channel ->
                val size = channel.size()
                // For a 3 MiB log, reading starts at 2 MiB and "omitted" is 2097152; logs of 1 MiB
                // or less are read whole from 0.
                val from = (size - 1048576L).coerceAtLeast(0)
                channel.position(from)
                // The window is at most 1 MiB, so the Int conversion cannot overflow.
                val buffer = ByteBuffer.allocate((size - from).toInt())
                // One read may fill only part of the buffer, so reading repeats until the buffer
                // is full or the end is reached.
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) Unit
                // The cut can split a multi-byte character, which then decodes as a replacement
                // character.
                mapOf("text" to String(buffer.array(), StandardCharsets.UTF_8), "omitted" to from)
            }
        } catch (e: IOException) {
            throw FindBugsException(HttpStatusCode.NotFound.value, "That run's console can no longer be read.")
        }
    }

    /** The kept requirements, or a 503 where none are configured. */
    private fun requirements(): Requirements =
        findBugs.requirements ?: throw FindBugsException(503, "Requirements are not kept in this build.")

    /** The listed issue, its suggested fix guaranteed alongside it, else a typed failure. */
    private suspend fun suggested(root: Path, id: String): BugIssue {
        val issue = findBugs.issue(root, id) ?: throw FindBugsException(404, "That bug is no longer listed.")
        if (issue.fix == null) throw FindBugsException(HttpStatusCode.BadRequest.value, "This bug has no suggested fix.")
        return issue
    }

    /**
     * Undoes the given edits in reverse order. Best-effort: an edit that cannot be undone does
     * not stop the rest. True only if every edit was undone.
     */
    private suspend fun takeBack(made: List<String>): Boolean {
        var ok = true
        for (id in made.asReversed()) {
            try {
                writer.undo(id)
            } catch (e: CodeWriterException) {
                // Only CodeWriterException is absorbed; any other exception stops the remaining
                // undos.
                ok = false
            }
        }

        return ok
    }

    /**
     * Reads the skills at the reported paths. A path that is blank or does not read as a skill is
     * dropped rather than failing the request.
     */
    internal suspend fun ownSkills(root: Path, paths: List<String>): List<OwnSkill> =
        runInterruptible(Dispatchers.IO) {
            paths.mapNotNull { given ->
                val file = skillPath(root, given) ?: return@mapNotNull null
                try {
                    OwnSkill.read(file)
                } catch (e: IllegalArgumentException) {
                    null
                } catch (e: IOException) {
                    null
                }
            }
        }

    /**
     * Resolves a reported path against the workspace, or against the home folder when it is `~`
     * or starts with `~/`. Null when the path is blank or leads outside that folder.
     */
    internal fun skillPath(root: Path, given: String): Path? {
        val trimmed = given.trim()
        if (trimmed.isEmpty()) return null
        // A form like "~user" is not treated as home and resolves inside the workspace.
        val base = if (trimmed == "~" || trimmed.startsWith("~/")) {
            Path.of(System.getProperty("user.home"))
        } else {
            root
        }
        // "~" leaves an empty path, which resolves to the home folder itself; "~/x" leaves "x".
        // Workspace paths are used as trimmed, so an absolute one only passes if it lies inside
        // the workspace.
        val relative = if (base === root) trimmed else trimmed.removePrefix("~").removePrefix("/")
        val baseDir = base.toAbsolutePath().normalize()
        val resolved = baseDir.resolve(relative).toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so /a/bc does not count as inside /a/b,
        // and any ".." that climbs out of the base yields null.
        return resolved.takeIf { it.startsWith(baseDir) }
    }

}
