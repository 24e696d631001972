package com.altatix.cli.runner

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.demo.surface.web.AppFolders
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import com.altatix.demo.surface.web.LaunchedApp
import com.altatix.demo.surface.web.Reachable
import com.altatix.runner.Runner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the app a recorded link points to through the [Runner], so it shows up in the
 * Run panel.
 *
 *  - the link's `:port` is read to find the folder that serves it ([folderFor]);
 *  - a saved runner for that folder that serves an app is started;
 *  - if none is saved, the best suggestion for that folder is saved first;
 *  - if neither exists, or nothing answers in time, [AppNotStarted] is thrown.
 *
 * [onPhase] narrates each step.
 */
class RunnerAppLauncher(
    /** The same [Runner] the panel lists, so the launched app shows up beside it. */
    internal val runner: Runner,
    /** Every workspace-relative file, for reading the folders the launcher resolves. */
    private val files: suspend () -> List<String>,
    /** One workspace file's text, or null where it is not looked at. */
    private val read: suspend (String) -> String?,
) : AppLauncher {

    override suspend fun start(origin: String, workspace: Path, onPhase: (String) -> Unit): LaunchedApp {
        val port = runCatching { URI(origin).port }.getOrDefault(-1)
        if (port <= 0) {
            throw AppNotStarted(
                "$origin names no port, so the app that serves it cannot be found. Use an address such as http://localhost:5173.",
            )
        }
        onPhase("Looking for the app on :$port")
        val folder = folderFor(port) ?: throw AppNotStarted(
            "Nothing answers at $origin, and no app in this folder is set to serve :$port. Start it from the Run panel, or change the address.",
        )

        val chosen = choose(workspace, folder, port) ?: throw AppNotStarted(
            "The app in ${folder.ifEmpty { "this folder" }} serves :$port, but there is no runner for it. " +
                "Add one in the Run panel (its dev command), then record again.",
        )
        val name = chosen.definition.name
        onPhase("Starting $name")
        val runs = runCatching { runner.startAll(chosen.id) }.getOrElse { failure ->
            throw AppNotStarted("$name could not start: ${failure.message}")
        }
        // Stops every run this started.
        val stop: suspend () -> Unit = { runs.forEach { run -> runCatching { runner.stop(run.id) } } }

        // Wait for the origin to answer while the runs are alive.
        val url = withTimeoutOrNull(READY_MS.milliseconds) {
            ready(origin, runs.map { it.id })
        }
        if (url != null) {
            onPhase("The app answers at $url")
            return LaunchedApp(url, stop)
        }
        // The runs are stopped before throwing so they don't keep running unattended. Each stop's
        // failure is ignored so the rest still stop.
        stop()
        throw AppNotStarted(
            "Started $name, but nothing answered at $origin within 2 minutes. Its output is in the Run panel.",
        )
    }

    override suspend fun startWith(
        runner: String,
        origin: String,
        workspace: Path,
        onPhase: (String) -> Unit,
    ): LaunchedApp {
        // Resolve the chosen runner: a saved one by id, then a saved one by name, then
        // the analyser's suggestion under that name, saved first.
        val saved = this.runner.configurations(workspace)
        // A match on id is tried before a match on name, and names compare case-insensitively.
        val chosen = saved.firstOrNull { it.id == runner }
            ?: saved.firstOrNull { it.definition.name.equals(runner, ignoreCase = true) }
            ?: run {
                // A suggestion is saved only when no saved runner matches, so a save failure stops
                // the launch.
                val fresh = this.runner.suggestions(workspace, files()).firstOrNull { suggestion ->
                    suggestion.definition.name.equals(runner, ignoreCase = true)
                }
                fresh?.let {
                    runCatching { this.runner.save(workspace, it.definition) }.getOrElse { failure ->
                        throw AppNotStarted("$runner could not be saved to the Run panel: ${failure.message}")
                    }
                }
            }
            ?: throw AppNotStarted(
                "There is no runner \"$runner\" in this folder any more. Pick another, or add it in the Run panel.",
            )

        val name = chosen.definition.name
        onPhase("Starting $name")
        val runs = runCatching { this.runner.startAll(chosen.id) }.getOrElse { failure ->
            throw AppNotStarted("$name could not start: ${failure.message}")
        }
        val stop: suspend () -> Unit = { runs.forEach { run -> runCatching { this.runner.stop(run.id) } } }

        // Wait on the runner's own appUrl, else the origin; the origin is checked as well.
        val url = withTimeoutOrNull(READY_MS.milliseconds) {
            // A runner with no appUrl polls the origin alone, because distinct drops the
            // duplicate.
            val appUrl = chosen.definition.appUrl ?: origin
            ready(appUrl, runs.map { it.id }, also = listOf(origin), app = Reachable::check)
        }

        if (url != null) {
            onPhase("The app answers at $url")
            return LaunchedApp(url, stop)
        }
        stop()
        throw AppNotStarted(
            "Started $name, but nothing it printed answered within 2 minutes. Its output is in the Run panel.",
        )
    }

    /**
     * Which folder of the workspace serves [port], as [AppFolders] reads it from the
     * files it recognises.
     */
    private suspend fun folderFor(port: Int): String? =
        AppFolders.serving(port, files().filter(AppFolders::says).mapNotNull { path -> read(path)?.let { path to it } })

    /**
     * The saved runner for [folder] that serves an app, else the best-matching suggestion
     * for it, saved first so it shows in the panel. Null if neither exists or saving fails.
     */
    private suspend fun choose(workspace: Path, folder: String, port: Int): RunConfigurationResponse? {
        /** Two folders match however their paths are spelled: `repo`, `./repo/` and `repo/` are one. */
        fun same(cwd: String): Boolean =
            cwd.trim('/').removePrefix("./").let { if (it == ".") "" else it } == folder

        // Groups are left out, and the folder must match once normalised; the empty folder is the
        // workspace root.
        val saved = runner.configurations(workspace).firstOrNull { configuration ->
            // Groups are skipped; only a single server runner is taken.
            configuration.definition.launch.mode != "group" &&
                same(configuration.definition.cwd) &&
                serves(configuration.definition.name, command(configuration))
        }
        if (saved != null) return saved

        // The suggestion whose command or file names the port wins; else the first in list order.
        val names = Regex("(?<![0-9])$port(?![0-9])")
        val suggestion = runner.suggestions(workspace, files())
            .filter { same(it.definition.cwd) }
            .filter { serves(it.definition.name, command(it.definition.launch)) }
            .map { it to (names.containsMatchIn(command(it.definition.launch)) || read(it.source)?.let(names::containsMatchIn) == true) }
            .maxByOrNull { it.second }?.first
            ?: return null

        // runCatching also catches cancellation; ensureActive rethrows it when this coroutine was
        // cancelled, so only a real save failure turns into null.
        return runCatching { runner.save(workspace, suggestion.definition) }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull()
    }

    /** A runner can serve the app iff it isn't only a test/build and its command starts something. */
    private fun serves(name: String, command: String): Boolean {
        // A test or build word rules a runner out even when a DEV word, such as "run", is also
        // present.
        val words = RunnerWords.of("$name $command")
        return !NOT_SERVING.containsMatchIn(words) && DEV.containsMatchIn(words)
    }

    /**
     * Probes the known URLs and the local URLs on [origin]'s port printed by the runs until one passes [app],
     * and returns it normalized; returns null once all runs have ended without one.
     */
    suspend fun ready(
        origin: String,
        ids: List<String>,
        also: List<String> = emptyList(),
        app: suspend (String) -> Boolean = Reachable::check,
    ): String? = coroutineScope {
        val result = CompletableDeferred<String?>()
        // Insertion order probes origin first, then also, then printed URLs; repeats are dropped.
        val seedUrls = linkedSetOf(origin)
        seedUrls.addAll(also)
        val port = runCatching { URI(origin).port }.getOrDefault(-1)
        val jobs =
            ids.map { id ->
                launch { watchServedUrl(id, seedUrls, app, result, port) }
            } + launch {
                runner.runs
                    .first { runs -> ids.all { id -> runs.find { it.id == id }?.state in ENDED } }
                // Has no effect if a URL already completed result; only the first complete counts.
                result.complete(null)
            }
        // Each walk is over a copy, since the watchers add printed URLs while a check is suspended.
        synchronized(seedUrls) { seedUrls.toList() }.firstOrNull { app(it) }?.let { result.complete(it) }
        val url = result.await()
        // coroutineScope waits for its children, and the follow collects never end on their own,
        // so they must be cancelled here.
        jobs.forEach { it.cancel() }
        url?.let { normalized(it) }
    }

    private suspend fun watchServedUrl(
        runId: String,
        seedUrls: LinkedHashSet<String>,
        app: suspend (String) -> Boolean,
        result: CompletableDeferred<String?>,
        port: Int,
    ) {
        runner.follow(runId).collect { page ->
            page.events.forEach { event ->
                LOCAL_URL.findAll(event.text).map { it.value.trimEnd('/', '.') }.filter { it.endsWith(":$port") }.forEach { synchronized(seedUrls) { seedUrls.add(it) } }
            }
            synchronized(seedUrls) { seedUrls.toList() }.firstOrNull { app(it) }?.let { result.complete(it) }
        }
    }

    /** The origin with any trailing slash and path dropped: `scheme://host:port`. */
    internal fun normalized(url: String): String = runCatching {
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
    }.getOrDefault(url)

    /**
     * READY_MS and the "2 minutes" in the failure messages must change together.
     */
    private companion object {
        /** How long to wait for the launched app to answer: 2 minutes. */
        const val READY_MS = 120_000L

        // Words of a command that serves an app.
        val DEV = Regex("""\b(dev|start|serve|run|bootRun|preview)\b""", RegexOption.IGNORE_CASE)

        // A script that only checks or builds — the ones to set aside before choosing a server.
        val NOT_SERVING = Regex("""\b(test|tests|lint|build|check|typecheck|format|e2e)\b""", RegexOption.IGNORE_CASE)

        // A URL with a port on this machine.
        val LOCAL_URL = Regex("""https?://(?:localhost|127\.0\.0\.1|\[::1]):\d{2,5}/?""")

        // The ways a run ends.
        val ENDED = setOf("exited", "failed", "stopped", "launch_failed")
    }

    private fun command(configuration: RunConfigurationResponse): String =
        command(configuration.definition.launch)

    private fun command(launch: RunLaunch): String =
        (listOfNotNull(launch.executable, launch.command) + launch.args).joinToString(" ")
}
