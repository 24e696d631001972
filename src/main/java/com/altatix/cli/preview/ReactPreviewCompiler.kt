/*
 * Turns a React preview request into a compiled bundle by running a packaged Node script against
 * the open workspace. bundle checks for a workspace and gets the script path, which is extracted
 * from the resource archive on first use. Under a two-permit semaphore it then runs node with the
 * input as JSON on stdin and parses stdout into a ReactPreviewBundle. Start failures, timeouts and
 * bad exits become 422 HttpErrors, and only a tail of stderr is logged.
 */
package com.altatix.cli.preview

import com.altatix.client.Json
import com.altatix.http.HttpError
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.workspace.WorkspaceManager
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Builds React previews by running the bundled compiler script ([compiler]) in a
 * Node subprocess. The script is unpacked once to a temp dir and reused across
 * builds. [semaphore] bounds concurrent Node children.
 */
class ReactPreviewCompiler(
    private val workspace: WorkspaceManager,
    private val processes: Processes = LocalProcesses(),
) {
    /**
     * A third concurrent caller suspends here until one of the two running builds releases its
     * permit.
     */
    private val semaphore = Semaphore(permits = 2)
    private val compiler: Path by lazy { extract() }   // kept ON DISK + reused

    private companion object {
        /** Environment variables passed through to the compiler process. */
        val PLATFORM_ENVIRONMENT = setOf(
            "PATH", "TMPDIR", "TEMP", "TMP",
            "SYSTEMROOT", "WINDIR", "SYSTEMDRIVE", "PATHEXT",
        )

        /**
         * Only the last 20 stderr lines are logged, so a long compiler trace stays bounded.
         */
        const val ERROR_LINES = 20
    }

    suspend fun bundle(input: ReactPreviewInput): ReactPreviewBundle {
        // This fails with 404 before any extraction or process work happens.
        val root = workspace.root ?: throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Open a workspace to preview this component.")
        // The first access runs extract's blocking disk I/O on the IO dispatcher. The lazy default
        // is synchronized, so concurrent first calls extract only once, and later calls get the
        // cached path.
        val file = runInterruptible(Dispatchers.IO) { compiler }
        return semaphore.withPermit {
            // The env allowlist is matched after uppercasing, so a key spelled "Path" still
            // passes. stderr is kept separate so that stdout holds only the JSON.
            val spec = ProcessSpec(
                argv = listOf("node", file.toString(), root.toString()),
                cwd = file.parent,
                inheritedEnv = System.getenv().filterKeys { it.uppercase() in PLATFORM_ENVIRONMENT },
                redirectErrorStream = false,
            )
            val result = try {
                // The 45-second limit here must match the timeout message below.
                processes.run(spec, stdin = Json.mapper.writeValueAsString(input), timeout = 45.seconds)
            } catch (e: ProcessFailure.NotStarted) {
                throw HttpError(422, "React Preview needs Node.js on PATH.")
            } catch (e: ProcessFailure.TimedOut) {
                throw HttpError(422, "The React preview took longer than 45 seconds to build.")
            }
            // A nonzero dropped count fails the build just like a non-ok exit.
            if (!result.ok || result.dropped > 0) {
                // Keep the exit details out of the API response; log a bounded tail of stderr.
                System.err.println(
                    "React preview compiler exited ${result.exitCode}: " +
                            result.errors.trim().lines().takeLast(ERROR_LINES).joinToString("\n")
                )
                throw HttpError(
                    422,
                    "The React preview compiler stopped before it returned a bundle. Rebuild the preview to try again.",
                )
            }
            // The parse runs inside withPermit, so the permit is held until the bundle is read.
            Json.mapper.readValue(result.output, ReactPreviewBundle::class.java)
        }
    }

    /** Unpack the compiler archive to a temp dir and return its compiler.cjs. */
    private fun extract(): Path {
        val stream = javaClass.getResourceAsStream("/react-preview.zip")
            ?: throw HttpError(
                HttpURLConnection.HTTP_UNAVAILABLE,
                "The React preview compiler is missing from this build.",
            )
        val dir = Files.createTempDirectory("wtfcode-react-preview-")
        dir.toFile().deleteOnExit()
        ZipInputStream(stream).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val out = dir.resolve(entry.name).normalize()
                // Normalizing first means an entry such as "../x" resolves outside dir and fails
                // this check.
                check(out.startsWith(dir)) { "Invalid React preview compiler archive." }
                if (entry.isDirectory) Files.createDirectories(out)
                else {
                    Files.createDirectories(out.parent)
                    // Copying from the stream reads only the current entry. Without
                    // REPLACE_EXISTING, a duplicate entry name throws.
                    Files.copy(zip, out)
                }
                // Files registered after dir are deleted before it, since deleteOnExit runs in
                // reverse registration order.
                out.toFile().deleteOnExit()
                zip.closeEntry()
            }
        }
        // The returned path is assumed to exist in the archive and is not checked here.
        return dir.resolve("compiler.cjs")
    }
}
