package com.altatix.cli.controller.review

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.TestFlow
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The Find Bugs console.
 */
class FindBugsController(
    /** Top of the tree that run pictures are read from. */
    private val data: Path,
    /** The folder open in the app, if any. */
    private val workspace: () -> Path?,
) {

    /** The open folder, or the folder a caller named when it is the open one. */
    private suspend fun root(asked: String? = null): Path {
        val open = workspace() ?: throw FindBugsException(409, "Open a folder to find bugs in it.")
        if (asked == null) return open
        // Real paths are compared so a relative or symlinked spelling of the open folder still
        // matches; a path that cannot be resolved counts as different and ends in 409.
        val same = runInterruptible(Dispatchers.IO) {
            try {
                Path.of(asked).toRealPath() == open.toRealPath()
            } catch (e: IOException) {
                false
            }
        }
        if (!same) {
            throw FindBugsException(409, "Another folder is open in the app.")
        }
        return open
    }

    /// Pictures only become URLs through the served endpoint, and only while the
    /// file still lives under the data root. Anything else is dropped.
    private fun shown(event: CheckEvent): CheckEvent {
        val url = pictureUrl(event.picture)
        val fullUrl =
            url?.let { if (event.frame == null) it else "$it&frame=${event.frame}" }
        return event.copy(
            picture = fullUrl,
            pictures = event.pictures.mapNotNull { pictureUrl(it) },
            issue = event.issue?.let { shown(it) },
        )
    }

    private fun shown(test: TestFlow): TestFlow = test.copy(last = test.last?.let { shown(it) })

    private fun shown(run: RunEvidence): RunEvidence =
        run.copy(pictures = run.pictures.mapNotNull { pictureUrl(it) })

    private fun shown(issue: BugIssue): BugIssue =
        issue.copy(pictures = issue.pictures.mapNotNull { pictureUrl(it) })

    private fun pictureUrl(local: String?): String? {
        val path = local?.let(Path::of) ?: return null
        if (!path.startsWith(data)) {
            return null
        }
        val relative = data.relativize(path).toString()
        // Separators are escaped too, e.g. "runs/x/1.png" becomes "path=runs%2Fx%2F1.png".
        return "/api/find-bugs/picture?path=${URLEncoder.encode(relative, StandardCharsets.UTF_8)}"
    }

    private suspend fun readPicture(relative: String?): Pair<String, ByteArray>? =
        runInterruptible(Dispatchers.IO) {
            if (relative == null) return@runInterruptible null
            val path = runCatching { Path.of(relative) }.getOrNull() ?: return@runInterruptible null
            // Only a relative path shaped runs/<uuid>/... passes, and any "." or ".." segment that
            // normalize would remove is refused.
            if (
                path.isAbsolute ||
                path.nameCount < 3 ||
                path != path.normalize() ||
                path.getName(0).toString() != "runs"
            ) {
                return@runInterruptible null
            }
            // The UUID is parsed only to check the second segment; its value is unused.
            runCatching { UUID.fromString(path.getName(1).toString()) }.getOrNull()
                ?: return@runInterruptible null
            // The type comes from the extension alone; anything but jpg or png yields null.
            val type =
                when (path.fileName.toString().substringAfterLast('.')) {
                    "jpg" -> "image/jpeg"
                    "png" -> "image/png"
                    else -> return@runInterruptible null
                }
            // subpath(0, 2) is the run folder, runs/<uuid>.
            val run = data.resolve(path.subpath(0, 2))
            val image =
                runCatching {
                        // Real paths resolve symlinks, so the run folder must truly lie under the
                        // data root and the image truly inside that run folder before any bytes
                        // are read.
                        val actualRun = run.toRealPath()
                        val actualImage = data.resolve(path).toRealPath()
                        if (
                            actualRun.startsWith(data.toRealPath()) &&
                                actualImage.startsWith(actualRun) &&
                                Files.isRegularFile(actualImage)
                        ) {
                            actualImage
                        } else {
                            null
                        }
                    }
                    .getOrNull() ?: return@runInterruptible null
            type to Files.readAllBytes(image)
        }

    /** What a run asks for. */
    data class FlowRequest(
        val path: String? = null,
        val source: String? = null,
        val device: String? = null,
        val root: String? = null,
        val wait: Long? = null,
        val files: List<String> = emptyList(),
        val check: String? = null,
    )

}
