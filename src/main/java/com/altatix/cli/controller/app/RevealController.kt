package com.altatix.cli.controller.app

import com.altatix.http.HttpError
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reveals a workspace file or folder in the host's file manager.
 *
 * Rooted to the open folder so a request cannot reveal any path on the machine.
 */
class RevealController(
    private val root: () -> Path?,
    private val reveal: suspend (Path) -> Unit = ::revealWithSystem,
) {
    fun register(routes: Route) {
        routes.post("/api/files/reveal") {
            // Normalized so the prefix check compares like with like against the normalized
            // target.
            val workdir =
                root()?.toAbsolutePath()?.normalize()
                    ?: throw HttpError(409, "Open a folder first.")
            val body = call.body(8192)
            // A missing or blank path becomes "." below, which reveals the open folder itself.
            val path = body["path"]?.asString() ?: ""
            // Fail closed on a path string `Path.of` rejects (embedded NUL / invalid chars).
            val relative =
                runCatching { Path.of(path.ifBlank { "." }) }.getOrNull()
                    ?: throw HttpError(400, "Choose a file or folder inside the open project.")
            val target =
                if (relative.isAbsolute) {
                    null
                } else {
                    workdir.resolve(relative).normalize()
                }
            // Path.startsWith compares whole name elements, so a sibling such as "work2" never
            // passes for root "work", and a relative path that normalizes above the root with ".."
            // is rejected.
            if (target == null || !target.startsWith(workdir)) {
                throw HttpError(400, "Choose a file or folder inside the open project.")
            }
            // The on-disk state decides the failure, not a type guess: a missing or unreadable
            // target is a 404 regardless of how it is named, never reported as a launcher gap.
            // NOFOLLOW_LINKS so a dangling symlink reveals its link, not a not-found error.
            val present =
                runInterruptible(Dispatchers.IO) {
                    Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                }
            if (!present) throw HttpError(404, "$path is not on disk.")
            try {
                reveal(target)
            } catch (e: Exception) {
                // A genuine launcher failure (no file manager). The file exists; it could not be shown.
                throw HttpError(
                    502,
                    "The system could not show it: ${e.message ?: "no file manager"}",
                )
            }
            // Revealing the root itself relativizes to an empty string.
            call.json(mapOf("revealed" to workdir.relativize(target).toString()))
        }
    }

    private companion object {
        /** Fire-and-forget: starts the launcher and does not wait for it. */
        suspend fun revealWithSystem(path: Path) {
            // A missing os.name falls through to xdg-open; "mac" is tested before "win".
            val system = (System.getProperty("os.name") ?: "").lowercase()
            val command =
                when {
                    "mac" in system -> listOf("open", "-R", path.toString())
                    "win" in system -> listOf("explorer", "/select,$path")
                    // Open the folder itself, or the folder that holds the file.
                    else -> listOf("xdg-open", (if (Files.isDirectory(path)) path else path.parent).toString())
                }
            // Started on IO; the launcher's output is discarded.
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }
        }
    }
}
