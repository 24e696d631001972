/*
 * Helps start a workspace's web app and tell when it answers. An AppLauncher returns a LaunchedApp
 * whose stop closure ends the run, or throws AppNotStarted; its default startWith always throws.
 * Reachable probes an address over a shared HTTP client, and AppFolders guesses which folder
 * serves a port from that folder's package and settings files.
 */
package com.altatix.demo.surface.web

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** An app started for a recording or a test, at [url]; [stop] ends what was started. */
class LaunchedApp(val url: String, val stop: suspend () -> Unit)

/** Why an app could not be started, in words for the person. */
class AppNotStarted(override val message: String) : Exception(message)

/** Starts the app of a folder that serves an origin. */
interface AppLauncher {
    suspend fun start(origin: String, workspace: Path, onPhase: (String) -> Unit): LaunchedApp

    /** Starts it with the runner named [runner]. */
    suspend fun startWith(runner: String, origin: String, workspace: Path, onPhase: (String) -> Unit): LaunchedApp =
        throw AppNotStarted("This launcher cannot start $runner.")
}

/** Whether an address answers. */
object Reachable {
    /**
     * Built on first use and shared by both checks; connecting gives up after two seconds.
     */
    private val client by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build() }

    /** Something answers at [url], whatever it says, short of a server error. */
    suspend fun check(url: String): Boolean = status(url)?.let { it < 500 } ?: false

    /** A page is served at [url]. */
    suspend fun page(url: String): Boolean = status(url)?.let { it in 200..399 } ?: false

    /**
     * The blocking send runs on the IO dispatcher, interruptible on cancellation; any failure,
     * such as a refused connection or a bad URI, gives null, which both checks read as false.
     */
    private suspend fun status(url: String): Int? = runInterruptible(Dispatchers.IO) {
        runCatching {
            val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(3)).GET().build()
            client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        }.getOrNull()
    }
}

/** Which folder of a workspace serves a port, as its package and settings files say. */
object AppFolders {
    private val SAYS = setOf("package.json", ".env", "vite.config.js", "vite.config.ts", "application.properties", "application.yml", "manage.py", "docker-compose.yml")

    /** A file that may name the port its folder serves. */
    fun says(path: String): Boolean = path.substringAfterLast('/') in SAYS

    /**
     * The folder ("" for the root) of the first file that names [port], or whose tool serves it by
     * default; null when none does.
     */
    fun serving(port: Int, files: List<Pair<String, String>>): String? = files.firstOrNull { (path, text) ->
        Regex("(?<![0-9])$port(?![0-9])").containsMatchIn(text) || DEFAULTS[port]?.any { it in text || path.endsWith(it) } == true
    }?.first?.let { it.substringBeforeLast('/', "") }

    /**
     * Phrases by which serving credits a port that no file names, found in a file's text or at the
     * end of its path: a folder holding manage.py serves 8000. A port given as a number must stand
     * apart from other digits, so 3000 matches "PORT=3000" but not "30000".
     */
    private val DEFAULTS = mapOf(
        5173 to listOf("vite"),
        3000 to listOf("next dev", "react-scripts start"),
        8000 to listOf("manage.py"),
        8080 to listOf("spring-boot"),
    )
}
