package com.altatix.cli

import com.altatix.agent.AgentManager
import com.altatix.agentreplay.AgentReplay
import com.altatix.assistant.AiManager
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cli.controller.agent.AgentController
import com.altatix.cli.controller.agent.AiController
import com.altatix.cli.controller.agent.DocumentController
import com.altatix.cli.controller.agent.McpController
import com.altatix.cli.controller.agent.ReplayController
import com.altatix.cli.controller.app.BrowserController
import com.altatix.cli.controller.app.CacheController
import com.altatix.cli.controller.app.LicenseController
import com.altatix.cli.controller.app.MemoryController
import com.altatix.cli.controller.app.NotificationController
import com.altatix.cli.controller.app.PreferencesController
import com.altatix.cli.controller.app.ProcessController
import com.altatix.cli.controller.app.RevealController
import com.altatix.cli.controller.app.StaticController
import com.altatix.cli.controller.code.WorkspaceController
import com.altatix.cli.controller.run.RunnerController
import com.altatix.cli.findbugs.FindBugsTool
import com.altatix.cli.license.LicenseGate
import com.altatix.cli.link.AgentReplayLink
import com.altatix.cli.mcp.WorkspaceMcpTools
import com.altatix.cli.license.installLicenseGuard
import com.altatix.document.DocumentManager
import com.altatix.document.WorkspaceDocuments
import com.altatix.guide.FeatureGuide
import com.altatix.cli.controller.review.ChangesController
import com.altatix.cli.controller.tool.CodeWriterController
import com.altatix.cli.controller.tool.GitController
import com.altatix.cli.controller.tool.VcsController
import com.altatix.cli.git.GitHubVcsCredentials
import com.altatix.changes.ChangeManager
import com.altatix.codereview.github.GitHubTokens
import com.altatix.codewriter.CodeWriter
import com.altatix.findbugs.FindBugsException
import com.altatix.git.GitReads
import com.altatix.http.HttpError
import com.altatix.languagehost.ServerWarmer
import com.altatix.mcp.McpServer
import com.altatix.http.text
import com.altatix.notification.DefaultNotificationManager
import com.altatix.notification.FailureReason
import com.altatix.notification.NotificationManager
import com.altatix.runner.DefaultRunner
import com.altatix.runner.process.ProcessRunLauncher
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.watch.DesktopEvents
import com.altatix.vcs.VcsManager
import com.altatix.workspace.watch.AgentWatcher
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Run [read], mapping a failure to null **unless** it is an outer cancellation.
 *
 * A [CancellationException] from [read] is checked against the calling coroutine: [ensureActive]
 * throws if that coroutine was cancelled; otherwise the failure yields `null` like any other.
 */
private suspend inline fun <T> orNullUnlessCancelled(read: () -> T): T? =
    try {
        read()
    } catch (e: Throwable) {
        // A cancellation from inside [read] while this coroutine is still active, such as an inner
        // timeout, still yields null.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        null
    }

/**
 * The program's composition root: makes every manager and controller, joins them, and serves
 * them on 127.0.0.1:[port].
 */
class App internal constructor(
    val data: Path,
    private val port: Int,
    private val watchFiles: Boolean = false,
    internal val license: LicenseGate,
) {
    val notifications: NotificationManager = DefaultNotificationManager()
    val caches = CacheRegistry()
    private val disk = DiskCache(data.resolve("cache.db"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val workspace = DefaultWorkspaceManager { AppDirs.indexFile(data, it) }
    val warmer = ServerWarmer()
    val watcher = AgentWatcher(workspace)
    val writer = CodeWriter({ workspace.root }, data.resolve("code-edits")) { workspace.refresh(it) }
    val git = GitReads { workspace.root }
    // Commit messages and conflict proposals are written by the assistant's model.
    val vcs = VcsManager({ workspace.root }, data, GitHubVcsCredentials(GitHubTokens())) { ai.models.ask(VCS_ROLE, it).text }
    val changes = ChangeManager(git)
    private val desktopEvents = DesktopEvents(workspace)

    suspend fun workspaceText(path: String): String = workspace.file(path).decodeToString()

    /** The lines of a cited file of the open folder, else of the declaration of that name; 0 when neither is there. */
    suspend fun lineCount(cited: String): Int = orNullUnlessCancelled { workspace.file(cited).decodeToString().lines().size }
        ?: workspace.definitions(cited, null).firstOrNull()?.let { it.endLine - it.startLine + 1 } ?: 0
    /** Reads documents attached to the assistant and to test chats. */
    val testDocuments = DocumentManager()
    val ai = AiManager(data.resolve("ai"), testDocuments)
    private val guide = FeatureGuide { ai.models }
    private val workspaceDocuments = WorkspaceDocuments(root = { workspace.root }, testDocuments)
    val runner = DefaultRunner(ProcessRunLauncher(), models = { ai.models })
    // The replay and the agent tab need each other: the replay reads the agent sessions only when asked.
    val replay: AgentReplay = AgentReplay(data.resolve("replay"), root = { workspace.root }, drivers = { agentSessions.sessions() })
    val agentSessions: AgentManager = AgentManager(data.resolve("agent"), AgentReplayLink(replay), AgentsTreeLambda(this))
    private val mcp = McpServer(WorkspaceMcpTools(root = { workspace.root }, served = { workspaceTools() }))
    // The launcher agents run find-bugs with, joined to this app.
    private val findBugsTool = FindBugsTool(data.resolve("find-bugs"), data, port)

    /** Starts the server and returns once it listens; a taken port throws [java.net.BindException]. */
    fun start(folder: Path?) {
        // The engine binds in the background, so a taken port is found out here, while it can
        // still be told to the caller.
        ServerSocket().use { it.bind(InetSocketAddress(HOST, port)) }
        embeddedServer(CIO, host = HOST, port = port) { install(this) }.start(wait = false)
        // The licence is checked again as each grant nears its end.
        scope.launch {
            while (true) {
                orNullUnlessCancelled { license.snapshot() }
                delay(license.recheckMillis())
            }
        }
        scope.launch { orNullUnlessCancelled { license.reportDesktopOpen() } }
        scope.launch { orNullUnlessCancelled { license.reportDesktopFeatures() } }
        scope.launch { license.announcements.collect(AnnouncementsCollector(this@App)) }
        // Each folder that finishes indexing warms its language servers and is watched for changes,
        // by this program or, when it runs inside the desktop app, by the desktop app.
        val ready = RootFlow(ReadyStatusFlow(workspace.statuses()))
        scope.launch { ready.collect(WarmCollector(scope, this@App)) }
        // Recordings are followed once a folder is ready; terminal turns and outside changes reach them.
        scope.launch { ready.collect(ReplayCollector(this@App)) }
        scope.launch { replay.handovers.collect(ReplayHandoverCollector(this@App)) }
        scope.launch { agentSessions.drivers.collect(DriversChangedCollector(this@App)) }
        scope.launch { workspace.changes.follow(workspace.changes.position).collect(ChangesCollector(this@App)) }
        if (watchFiles) StdinLines.follow(DesktopEventsReceivedReference(desktopEvents))
        else scope.launch { ready.collect(WatcherCollector(this@App)) }
        folder?.let { scope.launch { orNullUnlessCancelled { workspace.open(it, remember = true) } } }
        scope.launch { writeFindBugsCommand(findBugsTool) }
        // The apps started from the Run panel end with the program.
        runner.onExit { it.shutdown() }
    }

    /** Makes the startup record in the background, listed among the caches. */
    fun recordStartup() {
        val record = StartupCache(data)
        record.register(caches)
        scope.launch(Dispatchers.IO) { record.record() }
    }

    internal fun install(application: Application) = with(application) {
        install(WebSockets)
        install(StatusPages) {
            domainRefusals()
            exception<HttpError> { call, e -> if (!call.response.isCommitted) call.text(e.status, e.message) }
            exception<BadRequestException> { call, e -> if (!call.response.isCommitted) call.text(400, e.message ?: "Bad request") }
            exception<Throwable> { call, e ->
                System.err.println("${call.request.httpMethod.value} ${call.request.uri}: $e")
                if (!call.response.isCommitted) call.text(500, FailureReason.of(e))
            }
        }
        installLicenseGuard(license)
        val serve = ServeFunction(StaticController())
        routing {
            LicenseController(license, port, notifications).register(this)
            PreferencesController(data).register(this)
            CacheController(caches, disk, disk.file).register(this)
            MemoryController().register(this)
            NotificationController(notifications).register(this)
            ProcessController().register(this)
            BrowserController().register(this)
            WorkspaceController(workspace).register(this)
            RevealController(root = { workspace.root }).register(this)
            AiController(ai, guide).register(this)
            DocumentController(testDocuments, workspaceDocuments).register(this)
            RunnerController(runner, { workspace.root }, { workspace.tree().files }, notifications).register(this)
            CodeWriterController(writer, watcher).register(this)
            GitController(git).register(this)
            VcsController(vcs, notifications).register(this)
            ChangesController(changes).register(this)
            AgentController(agentSessions).register(this)
            ReplayController(replay, agentSessions).register(this)
            McpController(mcp).register(this)
            // Until the app serves Find Bugs (step 8), this refusal tells the find-bugs command to answer locally.
            route("/api/find-bugs/{...}") { handle { throw FindBugsException(409, "This app does not serve Find Bugs.") } }
            // Whatever no route above takes is a file of the web UI.
            route("{...}") { handle { serve(call) } }
        }
    }

    private companion object {
        const val HOST = "127.0.0.1"
        const val VCS_ROLE = "You help someone work with git in their code folder. Answer with just what is asked."
    }
}
