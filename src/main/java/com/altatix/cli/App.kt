/*
 * Builds the whole program's object graph in the property initialisers of one class and serves it
 * over HTTP and WebSockets on the loopback address. Nearly every manager gets its own subfolder of
 * the data folder, plus lambdas such as `{ workspace.root }` or `{ ai.models }` that are read on
 * each call. Those lambdas therefore follow whichever folder is open now, and they may name
 * properties declared further down, as long as they are not called before construction ends. After
 * construction, start probes the port and starts the CIO engine. Its install step adds error
 * pages, the licence guard, one route group per controller and a catch-all for the web UI. start
 * then launches background coroutines on one supervised scope, and registers JVM shutdown hooks
 * that stop runs, captures and the inline completion server.
 */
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
import com.altatix.cli.controller.app.EventsController
import com.altatix.cli.controller.app.LicenseController
import com.altatix.cli.controller.app.MemoryController
import com.altatix.cli.controller.app.NotificationController
import com.altatix.cli.controller.app.PreferencesController
import com.altatix.cli.controller.app.ProcessController
import com.altatix.cli.controller.app.RevealController
import com.altatix.cli.controller.app.StaticController
import com.altatix.cli.controller.code.WorkspaceController
import com.altatix.cli.controller.code.ApiDocController
import com.altatix.cli.controller.code.CodeMapController
import com.altatix.cli.controller.code.DataTreeController
import com.altatix.cli.controller.code.FileViewController
import com.altatix.cli.controller.code.ReadmeController
import com.altatix.cli.controller.code.WorkflowController
import com.altatix.cli.controller.code.WebSearchScreenController
import com.altatix.cli.controller.code.WebsiteScreenController
import com.altatix.cli.controller.review.FindBugsController
import com.altatix.cli.controller.review.FindBugsSignInController
import com.altatix.automator.spec.SpecRunner
import com.altatix.automator.spec.SpecRuntime
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.setup.BrowserSetup
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.findbugs.signin.HandSignIns
import com.altatix.mobilepilot.MaestroInstall
import com.altatix.mobilepilot.MobilePilot
import com.altatix.demo.DemoManager
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.discover.CandidateScanner
import com.altatix.demo.discover.DemoSuggestions
import com.altatix.demo.export.FfmpegSource
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.video.VideoDemos
import com.altatix.speech.Pocketsphinx
import com.altatix.speech.SpeechService
import com.altatix.cli.demo.DemoCodeLink
import com.altatix.cli.demo.DemoScriptsLink
import com.altatix.cli.demo.DemoSuggestionsLink
import com.altatix.cli.demo.RunnerDemoServices
import com.altatix.cli.demo.VoiceCheckLink
import com.altatix.cli.controller.run.ChromeController
import com.altatix.cli.controller.run.DemoController
import com.altatix.cli.controller.run.DemoScreenController
import com.altatix.cli.controller.run.MobilePilotController
import com.altatix.cli.controller.run.SpeechController
import com.altatix.cli.controller.run.VideoDemoController
import com.altatix.cli.controller.tool.ReactPreviewController
import com.altatix.cli.preview.ReactPreviewCompiler
import com.altatix.apidoc.ApiDocManager
import com.altatix.apiclient.ApiClientManager
import com.altatix.apiclient.ProjectBaseUrls
import com.altatix.apiclient.RequestWriter
import com.altatix.codemap.CodeMapManager
import com.altatix.codemap.fileview.FileViews
import com.altatix.codemap.readme.DiagramFixer
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.codemap.workflow.WorkflowFile
import com.altatix.cli.controller.explain.CourseController
import com.altatix.cli.controller.explain.GymController
import com.altatix.cli.controller.explain.ManimController
import com.altatix.cli.controller.explain.QuizController
import com.altatix.cli.controller.explain.StampController
import com.altatix.cli.controller.explain.TraceController
import com.altatix.cli.controller.explain.ClassDiagramController
import com.altatix.cli.controller.explain.DatabaseController
import com.altatix.cli.controller.explain.InfraController
import com.altatix.cli.controller.explain.BoardChatController
import com.altatix.cli.controller.explain.PageController
import com.altatix.cli.explain.ChatPageAgent
import com.altatix.cli.explain.ChatSceneAgent
import com.altatix.cli.controller.explain.SceneController
import com.altatix.cli.controller.explain.SceneDirectorController
import com.altatix.cli.controller.explain.SupercanvasController
import com.altatix.ai.AiModels
import com.altatix.explainer.ExplainerAgent
import com.altatix.supercanvas.SupercanvasManager
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.chat.BoardChatJobs
import com.altatix.supercanvas.chat.BoardChats
import com.altatix.supercanvas.page.Pages
import com.altatix.cli.controller.explain.DiagramController
import com.altatix.cli.controller.explain.WalkthroughController
import com.altatix.cli.explain.SceneSourcesLink
import com.altatix.assistant.JsonFiles
import com.altatix.scene.SceneManager
import com.altatix.scenedirector.DirectorResult
import com.altatix.scenedirector.SceneDirector
import com.altatix.walkthrough.DefaultWalkthroughManager
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.infra.ModuleRegistry
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.codegym.GymManager
import com.altatix.course.CourseManager
import com.altatix.manim.ManimService
import com.altatix.quiz.QuizManager
import com.altatix.stamp.StampManager
import com.altatix.cli.controller.connect.CloudBoardController
import com.altatix.cli.controller.connect.CloudController
import com.altatix.cli.controller.connect.DataSourceController
import com.altatix.cli.controller.connect.DockerController
import com.altatix.cli.controller.connect.KubeController
import com.altatix.cli.controller.connect.SlackController
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import com.altatix.cloud.kube.KubeManager
import com.altatix.datasource.agent.IndexAdvisor
import com.altatix.datasource.agent.IndexMeasurement
import com.altatix.datasource.agent.SqlAgent
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.redis.RedisManager
import com.altatix.docker.DockerManager
import com.altatix.slack.SlackManager
import com.altatix.cli.controller.run.DebugController
import com.altatix.cli.controller.run.RunProfileController
import com.altatix.cli.controller.run.RunnerController
import com.altatix.cli.controller.run.TracerController
import com.altatix.cli.controller.run.UnitTestsController
import com.altatix.cli.runner.IndexSymbolLocator
import com.altatix.cli.runner.RecorderTestTracing
import com.altatix.debugger.DebugManager
import com.altatix.tracer.ExecutionTracer
import com.altatix.tracer.recording.ExecutionRecorder
import com.altatix.unittests.UnitTestWorkspace
import com.altatix.cli.findbugs.FindBugsTool
import com.altatix.cli.controller.run.LiveWireController
import com.altatix.cli.controller.run.ApiClientController
import com.altatix.cli.controller.run.StressTestController
import com.altatix.stresstest.StressTestManager
import com.altatix.cli.controller.run.TestAgentController
import com.altatix.cli.controller.run.TestPilotController
import com.altatix.cli.demo.WorkspaceAppSource
import com.altatix.cli.runner.RunnerAppLauncher
import com.altatix.cli.runner.RunnerTestStarter
import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.cli.testpilot.DeepScanInputs
import com.altatix.testpilot.TestPilot
import com.altatix.testpilot.apiexplore.ApiExplores
import com.altatix.testpilot.explore.WebExplores
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.testpilot.testagent.SpecChatRunner
import com.altatix.testpilot.testagent.TestAgentChats
import com.altatix.testpilot.usecase.UseCases
import com.altatix.stresstest.chat.StressDesks
import com.altatix.cli.controller.run.ObservabilityController
import com.altatix.cli.observe.CloudXRayConnections
import com.altatix.cli.observe.KubeObserveClusters
import com.altatix.cli.observe.ObserveDirectory
import com.altatix.cli.observe.RunnerObserveSources
import com.altatix.cli.runner.FrontDoors
import com.altatix.cli.runner.RunnerDeployables
import com.altatix.cli.runner.TrafficWatcher
import com.altatix.livewire.LiveWire
import com.altatix.livewire.net.TrafficSampler
import com.altatix.observability.DefaultObservability
import com.altatix.cli.license.LicenseGate
import com.altatix.cli.link.InvestigatorIncidents
import com.altatix.cli.link.AgentReplayLink
import com.altatix.cli.mcp.WorkspaceMcpTools
import com.altatix.cli.license.installLicenseGuard
import com.altatix.document.DocumentManager
import com.altatix.document.WorkspaceDocuments
import com.altatix.guide.FeatureGuide
import com.altatix.cli.controller.review.BugReviewController
import com.altatix.cli.controller.insight.DashboardController
import com.altatix.cli.controller.insight.DeliveryRetroController
import com.altatix.cli.controller.insight.GitRepositoriesController
import com.altatix.cli.controller.insight.TimelineController
import com.altatix.cli.git.KeptCommits
import com.altatix.codereview.github.retro.DeliveryRetros
import com.altatix.dashboard.DashboardManager
import com.altatix.dashboard.GitLog
import com.altatix.git.GitHistory
import com.altatix.timeline.TimelineManager
import com.altatix.websocket.WatchedSampler
import com.altatix.workspace.GitRepositoryChoice
import com.altatix.cli.controller.review.ChangesController
import com.altatix.cli.controller.review.CodeReviewController
import com.altatix.cli.controller.review.InvestigatorController
import com.altatix.cli.controller.review.PageFolder
import com.altatix.cli.controller.review.PresentationController
import com.altatix.cli.controller.review.ProjectorController
import com.altatix.cli.review.AppRequirementSources
import com.altatix.bugreview.BugReview
import com.altatix.bugreview.loop.ReviewFocus
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.bugreview.test.TestAgents
import com.altatix.codereview.CodeReviewManager
import com.altatix.codereview.presentation.ChangePresentation
import com.altatix.investigator.InvestigatorManager
import com.altatix.projector.Projector
import com.altatix.cli.controller.tool.CodeWriterController
import com.altatix.cli.controller.tool.GitController
import com.altatix.cli.controller.tool.VcsController
import com.altatix.cli.controller.tool.BuildGraphController
import com.altatix.cli.controller.tool.CompilerController
import com.altatix.cli.controller.tool.EnvironmentController
import com.altatix.cli.controller.tool.IdeSettingsController
import com.altatix.cli.controller.tool.LanguagesController
import com.altatix.cli.controller.tool.StructureController
import com.altatix.cli.controller.tool.WarningsController
import com.altatix.buildgraph.BuildGraphManager
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.client.response.VariantResponse
import com.altatix.compiler.Compiler
import com.altatix.compiler.environment.ProjectEnvironments
import com.altatix.compiler.structure.ProjectStructure
import com.altatix.idesettings.IdeSettingsManager
import com.altatix.toolchain.ToolchainManager
import com.altatix.warnings.WarningSweep
import com.altatix.cli.controller.tool.CompletionController
import com.altatix.cli.controller.tool.FormattingController
import com.altatix.cli.controller.tool.InlineController
import com.altatix.cli.controller.tool.LinterController
import com.altatix.cli.controller.tool.LiveProblemsController
import com.altatix.cli.controller.tool.NavigationController
import com.altatix.cli.controller.tool.RefactorController
import com.altatix.compiler.live.LiveProblems
import com.altatix.completion.CompletionManager
import com.altatix.completion.inline.InlineManager
import com.altatix.completion.inline.copilot.CopilotServer
import com.altatix.formatter.FormatterSettingsManager
import com.altatix.formatter.FormatterSettingsStore
import com.altatix.formatter.FormattingManager
import com.altatix.linter.LinterManager
import com.altatix.navigation.NavigationManager
import com.altatix.refactor.RefactorManager
import com.altatix.cli.git.GitHubVcsCredentials
import com.altatix.changes.ChangeManager
import com.altatix.codereview.github.GitHubTokens
import com.altatix.codewriter.CodeWriter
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Run [read], mapping a failure to null **unless** it is an outer cancellation.
 *
 * A [CancellationException] from [read] is checked against the calling coroutine: [ensureActive]
 * throws if that coroutine was cancelled; otherwise the failure yields `null` like any other.
 */
private suspend inline fun <T> orNullUnlessCancelled(read: () -> T): T? =
    try {
        // Because the function is inline, the lambda is inlined into the suspending caller, so
        // [read] may itself call suspend functions, as the licence, workspace and sampled reads
        // passed in below do.
        read()
    } catch (e: Throwable) {
        // A cancellation that belongs to some inner job, while the caller is still active, is
        // turned into null here. If the caller itself was cancelled, ensureActive throws the
        // caller's own cancellation instead, so loops such as the licence recheck in start still
        // stop.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        // Every other Throwable, Errors included, is swallowed and shows up only as null, so
        // callers cannot tell a failed read from an empty one.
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
    /**
     * One notification manager is shared by the events stream and many controllers, so a notice
     * posted from any of them reaches the same list.
     */
    val notifications: NotificationManager = DefaultNotificationManager()
    /**
     * The registry collects every cache the cache controller can list: the disk cache registers
     * itself on the next line, and recordStartup adds the startup record later.
     */
    val caches = CacheRegistry()
    /**
     * All disk caching goes to one file, data/cache.db; the git log keeps each commit's file
     * changes here through KeptCommits.
     */
    private val disk = DiskCache(data.resolve("cache.db")).also { it.register(caches) }
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, so a crash in,
     * say, one collector leaves the licence loop and the others running. The same scope is handed
     * to many managers below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Each opened root gets its own index file from AppDirs.indexFile. For example, a root ending
     * in "my app" maps to data/workspaces/my_app-<12 hex digits>/index.db: the space becomes "_",
     * and the 6 hash bytes print as 12 hex digits.
     */
    val workspace = DefaultWorkspaceManager { AppDirs.indexFile(data, it) }
    /**
     * The same warmer is exposed below as languages, and it is the one the ready-folder collector
     * warms.
     */
    val warmer = ServerWarmer()
    val watcher = AgentWatcher(workspace)
    /**
     * The root is read at each edit, so edits land in the folder open at that moment; edit records
     * go under data/code-edits, and the last lambda hands each write to workspace.refresh so the
     * index catches up.
     */
    val writer = CodeWriter({ workspace.root }, data.resolve("code-edits")) { workspace.refresh(it) }
    /**
     * Git reads also take the root lazily; with no open folder the lambda yields null.
     */
    val git = GitReads { workspace.root }
    // Commit messages and conflict proposals are written by the assistant's model.
    val vcs = VcsManager({ workspace.root }, data, GitHubVcsCredentials(GitHubTokens())) { ai.models.ask(VCS_ROLE, it).text }
    /**
     * Changes are derived from the same git reads, so they share the current root.
     */
    val changes = ChangeManager(git)
    /**
     * These events are fed from stdin lines in start, but only when watchFiles is set.
     */
    private val desktopEvents = DesktopEvents(workspace)

    /**
     * The file's bytes are decoded as UTF-8. The runner's app launcher uses this to read workspace
     * files for test starts.
     */
    suspend fun workspaceText(path: String): String = workspace.file(path).decodeToString()

    /** The lines of a cited file of the open folder, else of the declaration of that name; 0 when neither is there. */
    suspend fun lineCount(cited: String): Int = orNullUnlessCancelled { workspace.file(cited).decodeToString().lines().size }
        ?: workspace.definitions(cited, null).firstOrNull()?.let { it.endLine - it.startLine + 1 } ?: 0
    /** Reads documents attached to the assistant and to test chats. */
    val testDocuments = DocumentManager()
    /**
     * The tools lambda reads demoScripts, which is declared much later in this class, so it must
     * not be called during construction; by the time the assistant asks for tools, every property
     * is set.
     */
    val ai = AiManager(data.resolve("ai"), testDocuments) { demoScripts.tools() }
    /**
     * The guide reads the assistant's models on each use rather than holding a snapshot.
     */
    private val guide = FeatureGuide { ai.models }
    /**
     * Workspace documents share the document reader above with the assistant, and follow the open
     * root.
     */
    private val workspaceDocuments = WorkspaceDocuments(root = { workspace.root }, testDocuments)
    // The replay and the agent tab need each other: the replay reads the agent sessions only when asked.
    val replay: AgentReplay = AgentReplay(data.resolve("replay"), root = { workspace.root }, drivers = { agentSessions.sessions() })
    /**
     * The replay above holds only a lambda over this manager, which is why the replay can be built
     * first and still list these sessions.
     */
    val agentSessions: AgentManager = AgentManager(data.resolve("agent"), AgentReplayLink(replay), AgentsTreeLambda(this))
    // Builds, their environments and warnings; a unit builds with the runtime chosen for it.
    val compiler = Compiler(data, CompilerToolchains(this))
    /**
     * The refresh and variant hooks are small objects holding this app, so they reach back into it
     * when the environments call them.
     */
    val environments = ProjectEnvironments(data, EnvironmentRefresh(this), EnvironmentVariant(this))
    /** The language servers: a changed environment restarts the ones of its folder. */
    val languages: ServerWarmer get() = warmer
    private val structure = ProjectStructure(data)
    private val buildGraphs = BuildGraphManager()
    /**
     * The sweep is handed the compiler, the code writer and the assistant's models, so its work
     * shares the builds and the edit records with the rest of the app.
     */
    private val sweep = WarningSweep(data, compiler, writer) { ai.models }
    private val toolchains = ToolchainManager(data)
    private val ideSettings = IdeSettingsManager(data)
    /**
     * Cloud data lives under data/cloud; the boards below nest inside that folder under
     * cloud/boards.
     */
    val cloud = CloudManager(data.resolve("cloud"))
    val classDiagrams = ClassDiagramManager(workspace)
    val database = DatabaseManager(workspace)
    val infra = InfraManager(workspace)
    /**
     * The module registry is used only by the infra controller's routes.
     */
    private val moduleRegistry = ModuleRegistry()
    /**
     * Boards take the cloud manager itself, so they see the same cloud connections.
     */
    val cloudBoards = BoardManager(data.resolve("cloud/boards"), cloud)
    val kube = KubeManager()
    val docker = DockerManager()
    // The runner and observability reach each other through this app: runs get a capture's endpoint, captures list the runners.
    val observability: DefaultObservability = DefaultObservability(
        data.resolve("observability"), AppObservabilityConfigurations(this)::invoke, AppObservabilityRunnerIds(this)::invoke,
        ObserveDirectory({ runner }, kube, cloud), RunnerObserveSources { runner }, KubeObserveClusters(kube), CloudXRayConnections(cloud),
    )
    // An API's declared loopback port is moved so the live wire can tap it there.
    private val frontDoors = FrontDoors(edited = { deployables.role(it) })
    /**
     * The process launcher is wrapped by frontDoors, so every launch passes through it first.
     * frontDoors' edited lambda reads deployables, which is declared two lines down; it works
     * because that lambda is only called once runs start.
     */
    val runner: DefaultRunner = DefaultRunner(frontDoors.launcher(ProcessRunLauncher()), launchEnvironment = AppRunnerLaunchEnvironment(observability)::invoke, models = { ai.models }, root = { workspace.root })
    /**
     * The live wire and the deployables below share the data/livewire folder.
     */
    val livewire = LiveWire(data.resolve("livewire"))
    /**
     * Deployables tie runs to their front doors and to the live wire; they use the shared scope
     * for their background work.
     */
    val deployables: RunnerDeployables = RunnerDeployables(data.resolve("livewire"), runner, frontDoors, livewire, scope)
    // Debugging, tracing and recording reach the runs through the runner.
    val debugger = DebugManager(data.resolve("debugger"), runner, IndexSymbolLocator { workspace.index }, DebuggerFiles(this))
    val tracer = ExecutionTracer(data.resolve("tracer"))
    /**
     * The recorder follows runs through the runner and writes under data/recordings, in the open
     * root.
     */
    val recorder = ExecutionRecorder(data.resolve("recordings"), runner) { workspace.root }
    // A test profile that asks to be traced is recorded by the recorder, in the open folder only.
    val unitTests = UnitTestWorkspace(data.resolve("unit-tests"), RecorderTestTracing(recorder) { workspace.root })
    // Slack briefs, the SQL agent and the index advisor are written by the assistant's model.
    val slack = SlackManager(data.resolve("slack")) { ai.models }
    /**
     * All data-source features below share this one connection manager, so a connection added
     * through any of them is seen by the rest.
     */
    val dataConnections = ConnectionManager(data.resolve("datasource")) { workspace.root }
    val queries = QueryManager(dataConnections)
    val sqlAgent = SqlAgent(dataConnections) { ai.models }
    /**
     * The advisor's search goes through a bound reference to this app's indexAdvisorSearch.
     */
    val indexAdvisor = IndexAdvisor(dataConnections, { ai.models }, this::indexAdvisorSearch)
    val indexMeasurement = IndexMeasurement(dataConnections)
    val redis = RedisManager(dataConnections)
    /**
     * The three lambdas are read when the MCP server asks, so the tools and targets it offers
     * follow the open folder.
     */
    private val mcp = McpServer(WorkspaceMcpTools(root = { workspace.root }, served = { workspaceTools() }, targets = { mcpTargets() }))
    // The editor's language features: answered from the index and the files, refactors written through the writer.
    private val navigationIndexed = AppNavigationIndexed(this)
    /**
     * Callers are answered by this app's navigationCallers, and other indexed lookups by
     * navigationIndexed; both are called per request.
     */
    val navigation = NavigationManager(workspace, callers = { file, line, character -> navigationCallers(file, line, character) }) { navigationIndexed(it) }
    val refactor = RefactorManager(data.resolve("refactor"), navigation, writer)
    val completion = CompletionManager(workspace, navigation, data.resolve("completion"))
    /**
     * The inline completion server is one long-lived process holder; start registers its shutdown
     * at JVM exit.
     */
    private val copilot = CopilotServer()
    // The Copilot command is a preference (`inline.command`), so a stand-in can be named there.
    val inline = InlineManager(copilot, data.resolve("preferences.json"), data.resolve("inline")) { workspace.root }
    /**
     * The symbol names are taken from the current index on each check, so newly indexed symbols
     * count at once.
     */
    val liveProblems = LiveProblems({ workspace.root }, writer) { workspace.index.symbols.map { it.name } }
    /**
     * One store backs both lines below: the settings manager edits it, and formatting reads
     * currentSettings at each format, so a saved change applies to the next format without a
     * restart.
     */
    private val formatterStore = FormatterSettingsStore(data.resolve("formatter.json"))
    val formatterSettings = FormatterSettingsManager(formatterStore) { formattingFiles() }
    val formatting = FormattingManager(writer) { formatterStore.currentSettings() }
    /**
     * The linter runs its work on the shared scope and reads the file list lazily.
     */
    val linter = LinterManager(data.resolve("linter"), { workspace.root }, { lintFiles() }, scope)
    // Learning: the course, the gym, quizzes, stamps and Manim videos.
    val course = CourseManager(data.resolve("course"), workspace) { ai.models }
    val gym = GymManager(data.resolve("gym")) { ai.models }
    // Quizzes also ask about the incidents the investigator settled.
    val quiz = QuizManager(data.resolve("quiz"), workspace, { ai.models }, InvestigatorIncidents { investigator }, scope)
    /**
     * Stamps and Manim videos keep their own folders and need no workspace.
     */
    val stamps = StampManager(data.resolve("stamps"))
    val manim = ManimService(data.resolve("manim"))
    // Reviews, bug reviews and investigations ask the assistant's model; GitHub is reached at the `githubApi` preference when set.
    val codeReview = CodeReviewManager(data.resolve("codereview"), git, changes, vcs, data.resolve("preferences.json"), scope) { role, question -> ai.models.ask(role, question).text }
    /**
     * The investigator asks the assistant with a role and a question and keeps only the text of
     * each answer.
     */
    val investigator = InvestigatorManager(data.resolve("investigator"), scope) { role, question -> ai.models.ask(role, question).text }
    /**
     * The pull-request source reads codeReview.host when asked, so a change to the review host is
     * picked up without rebuilding this.
     */
    private val requirements = ReviewRequirements(data.resolve("bugreview/requirements"), AppRequirementSources(pulls = { codeReview.host }, replay))
    /**
     * Test agents are run as agent sessions, so they appear wherever agent sessions are listed.
     */
    private val testAgents = TestAgents(data.resolve("bugreview/tests"), agentSessions, scope)
    /**
     * A bug review combines the working-tree changes with the requirements and test agents just
     * built.
     */
    private val bugReview = BugReview(changes, requirements, testAgents)
    // The code map and the API docs: summaries, explanations and descriptions are written by the assistant's model.
    val codemap = CodeMapManager(data.resolve("codemap"), workspace) { ai.models }
    val apiDocs = ApiDocManager(workspace) { ai.models }
    /**
     * Saved requests live under data/requests; the stress source and the API client controller
     * both read them.
     */
    val requests = ApiClientManager(data.resolve("requests"))
    // Stress plans take their requests through the request client, environments and all.
    val stress = StressTestManager(data.resolve("stress"), StressRequestSource(this))
    /**
     * Stress desks keep no files; they live only as long as the process.
     */
    private val stressDesks = StressDesks()
    // The insight views read the chosen repository's history; each commit's file changes are kept in the disk cache.
    val gitChoice = GitRepositoryChoice({ workspace.root }, data.resolve("git"))
    /**
     * Commit details are kept in the disk cache through KeptCommits, so a history read once can be
     * served again from cache.db.
     */
    private val gitLog = GitLog(KeptCommits { disk })
    /**
     * A history kept for the folder and revision is returned directly. Otherwise histories(folder)
     * is called with a block that reads the log afresh through gitLog.
     */
    private val gitHistory: suspend (Path, String) -> GitHistory = { folder, rev -> gitLog.kept(folder, rev) ?: histories(folder) { gitLog.read(folder, rev) } }
    /**
     * One question function serves the dashboard, the timeline and the retros: role and question
     * in, answer text out.
     */
    private val asked: suspend (String, String) -> String = { role, question -> ai.models.ask(role, question).text }
    /**
     * The folder comes from gitChoice on each use, so choosing another repository redirects the
     * dashboard without rebuilding it.
     */
    val dashboard = DashboardManager(data.resolve("dashboard"), gitChoice::folder, gitHistory, { codeReview.host }, scope, asked)
    val timeline = TimelineManager(data.resolve("timeline"), gitChoice::folder, gitHistory, asked)
    val walkthrough = DefaultWalkthroughManager(workspace) { ai.models }
    /**
     * Scenes draw their sources from the workspace, infra, walkthrough, code map, database,
     * timeline and recorder managers.
     */
    val scenes = SceneManager(SceneSourcesLink(workspace, infra, walkthrough, codemap, database, timeline, recorder))
    /**
     * The director reads models lazily and gathers evidence back through this app.
     */
    val director = SceneDirector({ ai.models }, DirectorEvidence(this))

    /**
     * The director is offered the same tool set as the workspace's own tools.
     */
    fun directorTools() = workspaceTools()

    /** Keeps a finished scene's script under the data folder; the result tells where. */
    fun sceneDestination(): suspend (DirectorResult) -> DirectorResult = { result ->
        val name = "${UUID.randomUUID()}.json"
        result.script?.let { JsonFiles(data.resolve("scenes")).write(name, it); result.copy(kept = "${data.resolve("scenes").resolve(name)}") } ?: result
    }
    /**
     * Retros read the week's pull requests through this app and ask with the shared question
     * function.
     */
    val retros = DeliveryRetros(data.resolve("retro"), PullRequestWeek(this), asked)
    // One set of stored boards serves the boards and the scenes.
    val canvases = CanvasManager(data.resolve("supercanvas"))
    /**
     * Page writing reaches back into this app through AppPageWriter.
     */
    val supercanvas = SupercanvasManager({ ai.models }, AppPageWriter(this))
    /**
     * Chats are kept per board on the same canvas store, so a chat sees the board's current state.
     */
    val boardChats = BoardChats(data.resolve("supercanvas/chats"), canvases)
    /**
     * The page agent builds a fresh ExplainerAgent from the current models on each request. The
     * scene agent reuses the one director, and it is given lineCount to size cited files.
     */
    val boardChatJobs = BoardChatJobs(boardChats, ChatPageAgent({ explainer(ai.models) }, ::directorTools), ChatSceneAgent(director, ::directorTools, ::lineCount), scope)
    /**
     * Pages take their director tools and notes through function references to small classes
     * holding this app.
     */
    val pages = Pages(data.resolve("supercanvas/pages"), { ai.models }, AppPagesDirectorTools(this)::invoke, AppPagesNotes(this)::invoke, AppPageNotesChecked(this)::invoke)

    /**
     * A new agent is made on each call; nothing here caches it.
     */
    fun explainer(models: AiModels) = ExplainerAgent(models)

    /** The symbols a search for a page's [title] finds, when its [root] is the open folder. */
    suspend fun pageNotes(root: String, title: String): List<String> =
        if (workspace.root?.toString() != root) emptyList() else workspace.search(title).hits.map { it.symbol ?: it.file }

    /** The build tool that builds [project]: the compiler's own choice for its folder. */
    internal fun variantOf(root: Path, project: EnvironmentProjectRequest): VariantResponse =
        compiler.variant(root.resolve(project.dir).normalize(), project.kind)
    // The launcher agents run find-bugs with, joined to this app.
    private val findBugsTool = FindBugsTool(data.resolve("find-bugs"), data, port)
    // Find Bugs keeps the files the find-bugs command keeps, so either can answer.
    private val fbData = data.resolve("find-bugs")
    /**
     * One install folder serves the mobile pilot, Find Bugs and its setup check, so a single
     * download is shared.
     */
    private val maestro = MaestroInstall(data.resolve("maestro"))
    /**
     * The runtime's directory comes from AppDirs.bundledPlaywrightTest: the environment override
     * first, then the installed layout, then a source checkout's deployable folder. It is null
     * when none of these has the runner.
     */
    val specRunner = SpecRunner(SpecRuntime(AppDirs.bundledPlaywrightTest()))
    /**
     * Find Bugs launches through the shared runner, reads the install's distribution lazily and
     * runs specs with the same spec runner.
     */
    val findBugs = FindBugs(fbData, runner, maestro::distribution, specRunner::run, scope)

    /** Where the demos of the folder [root] are kept, beside its index. */
    fun demoFolder(root: Path): Path = AppDirs.indexFile(data, root).resolveSibling("demos")
    /**
     * Studio, ffmpeg, speech and browser-flow data each keep a separate folder under data.
     */
    val studio = StudioBrowser(data.resolve("studio"))
    val ffmpeg = FfmpegSource(data.resolve("ffmpeg"))
    val speech = SpeechService(data.resolve("speech"))
    val chromeFlows = ChromeFlows(data.resolve("chrome"))
    /**
     * Demos locate their folder, start needed apps and launch the app under test through hooks
     * into this app, and use the studio and ffmpeg above.
     */
    val demos = DemoManager(DemosFolder(this), { workspace.root }, DemosNeedStarter(this), DemoAppLauncher(this), studio, ffmpeg)
    /**
     * The one suggestions link is shared by video demos, demo scripts, web explores and the demo
     * controller, so they all see the same suggestions.
     */
    private val demoSuggestions = DemoSuggestionsLink(workspace, DemoSuggestions(DemoSuggestionFolder(this)))
    // Narration is checked by ear only where pocketsphinx is installed.
    val videoDemos = VideoDemos(
        DemosFolder(this), { workspace.root }, { videoDemoPath() }, DemoCodeLink(workspace, demoSuggestions),
        VoiceCheckLink(Pocketsphinx { videoDemoPath() }).takeIf { Pocketsphinx.installed() }, speech, chromeFlows,
    ) { ai.models }
    /**
     * The runner is read lazily; the mobile pilot shares the install with Find Bugs.
     */
    val mobilePilot = MobilePilot({ runner }, maestro)
    /**
     * Demo scripts are what the assistant's tools lambda returns, so they can offer demos, browser
     * flows, candidate scans and runner services as tools.
     */
    private val demoScripts = DemoScriptsLink(
        demos, chromeFlows, CandidateScanner(), RunnerDemoServices({ runner }, { workspace.tree().files }), { workspace.root }, demoSuggestions,
    )

    // The test pilot's projects, cases, explores and chats, kept under the data folder.
    private val pilotData = data.resolve("testpilot")
    /**
     * Projects keep their data under data/testpilot; stopping goes back through this app.
     */
    val testProjects = Projects(pilotData, TestProjectsStop(this))
    // A document drafted from the code is kept beside the folder's index.
    private val apiDocsReader = ApiDocsReader(workspace, apiDocs, saved = { AppDirs.indexFile(data, it).resolveSibling("api-docs.json") })
    /**
     * Saved sign-ins, tokens and the studio's kept sessions feed the setup; its last lambda
     * answers with a map of the API doc files and what the given input serves.
     */
    val testSetup = ProjectSetup(
        pilotData, testProjects, TestSetupKeepSignIn(this), TestSetupForgetSignIn(this), { testSetupTokens() }, studio::kept, apiDocsReader,
    ) { mapOf("files" to apiDocsReader.files(), "served" to apiDocsReader.served(it)) }
    /**
     * Runs start through RunnerTestStarter. It launches the app with the runner and reads the
     * starter files and workspace texts on demand.
     */
    val testPilot = TestPilot(
        pilotData, TestPilotProject(this), TestPilotAccess(this), TestPilotContract(this), TestPilotRun(specRunner),
        RunnerTestStarter(runner, RunnerAppLauncher(runner, { testStarterFiles() }, { workspaceText(it) })), { ai.models }, scope,
    )
    /**
     * Deep scans gather the project, setup, API docs, app source, workspace and runner anew for
     * each project id; found tests are saved through this app.
     */
    val webExplores = WebExplores(
        pilotData, testSetup,
        { DeepScanInputs(testProjects.get(it), testSetup, apiDocsReader, WorkspaceAppSource(workspace, demoSuggestions), workspace, runner) },
        { project, tests -> saveWebExploreTests(project, tests) }, { ai.models }, scope,
    )
    /**
     * API explores share the test setup, so they reuse the same sign-ins and API docs.
     */
    val apiExplores = ApiExplores(pilotData, testSetup, scope)
    val useCases = UseCases(pilotData) { ai.models }
    /**
     * Chat test runs keep their own folder and share the spec runner with Find Bugs and the test
     * pilot.
     */
    val specChatRunner = SpecChatRunner(pilotData.resolve("chat-runs"), specRunner::run)
    // A confirmed chat test is kept as a case and proved.
    val testAgentChats = TestAgentChats(
        ChatTestProjectLookup(this), ChatTestSetup(this), ChatTestAccess(this), ChatTestFiles(this), specChatRunner,
        { project, case -> testPilot.save(project, case).id.also { proveTest(it) } }, { ai.models }, scope,
    )

    /** What [read] gives, read again each second while someone listens, and sent on only when it changed. */
    private fun <T : Any> sampled(read: suspend () -> T): Flow<T> =
        WatchedSampler(scope, 1000) { orNullUnlessCancelled { read() } }.values.filterNotNull().distinctUntilChanged()

    /** Starts the server and returns once it listens; a taken port throws [java.net.BindException]. */
    fun start(folder: Path?) {
        // The engine binds in the background, so a taken port is found out here, while it can
        // still be told to the caller.
        ServerSocket().use { it.bind(InetSocketAddress(HOST, port)) }
        // The server body is this class's install function, applied to the engine's Application;
        // start(wait = false) returns without blocking the caller.
        embeddedServer(CIO, host = HOST, port = port) { install(this) }.start(wait = false)
        // The licence is checked again as each grant nears its end.
        scope.launch {
            // The loop never ends by itself: a failed snapshot yields null and the loop waits for
            // the next recheck. It stops only when the scope is cancelled, through ensureActive or
            // delay.
            while (true) {
                orNullUnlessCancelled { license.snapshot() }
                delay(license.recheckMillis())
            }
        }
        // Both reports run in their own coroutines, so a slow or failing report neither delays the
        // other nor delays startup.
        scope.launch { orNullUnlessCancelled { license.reportDesktopOpen() } }
        scope.launch { orNullUnlessCancelled { license.reportDesktopFeatures() } }
        // Announcements are collected for as long as the scope lives.
        scope.launch { license.announcements.collect(AnnouncementsCollector(this@App)) }
        // Each folder that finishes indexing warms its language servers and is watched for changes,
        // by this program or, when it runs inside the desktop app, by the desktop app.
        val ready = RootFlow(ReadyStatusFlow(workspace.statuses()))
        // The warm collector gets the scope, so the warming work it starts outlives a single
        // emission.
        scope.launch { ready.collect(WarmCollector(scope, this@App)) }
        // Recordings are followed once a folder is ready; terminal turns and outside changes reach them.
        scope.launch { ready.collect(ReplayCollector(this@App)) }
        // Builds found in a ready folder, and observability for it, are also driven by readiness.
        scope.launch { ready.collect(FoundBuildsCollector(this@App)) }
        scope.launch { ready.collect(ObservabilityCollector(this@App)) }
        // Traffic is sampled only while someone watches the live wire.
        TrafficWatcher(livewire, deployables, available = TrafficSampler.available).start(scope)
        // Handovers from the replay and changes in agent drivers each have their own collector.
        scope.launch { replay.handovers.collect(ReplayHandoverCollector(this@App)) }
        scope.launch { agentSessions.drivers.collect(DriversChangedCollector(this@App)) }
        // The follow starts at the position current when start runs, so only changes made after
        // start reach the collector.
        scope.launch { workspace.changes.follow(workspace.changes.position).collect(ChangesCollector(this@App)) }
        // Events then arrive as stdin lines handed to the desktop events. The stdin thread drops
        // lines that come before a handler is set, and it exits the process when stdin ends.
        if (watchFiles) StdinLines.follow(DesktopEventsReceivedReference(desktopEvents))
        else scope.launch { ready.collect(WatcherCollector(this@App)) }
        // A folder given at launch is opened and remembered in the background; if opening fails,
        // the server keeps running with no open folder.
        folder?.let { scope.launch { orNullUnlessCancelled { workspace.open(it, remember = true) } } }
        scope.launch { writeFindBugsCommand(findBugsTool) }
        // The apps started from the Run panel end with the program.
        runner.onExit { it.shutdown() }
        // A shutdown hook runs on its own plain thread, outside any coroutine, so runBlocking is
        // needed to wait for the suspending close before the JVM ends.
        observability.onExit { runBlocking { AppObservabilityClose(it).close() } }
        // The same holds for the inline completion server: its shutdown block runs to completion
        // inside the hook thread.
        copilot.onExit { runBlocking(block = CopilotShutdown(it)) }
    }

    /** Makes the startup record in the background, listed among the caches. */
    fun recordStartup() {
        // The record is registered before it is written, so it is listed among the caches while
        // recording still runs.
        val record = StartupCache(data)
        record.register(caches)
        // Recording runs on the IO dispatcher, so its file work does not take Default threads from
        // the rest of the app.
        scope.launch(Dispatchers.IO) { record.record() }
    }

    /**
     * Order matters: error pages and the licence guard are installed before routing, so they cover
     * every route registered below.
     */
    internal fun install(application: Application) = with(application) {
        install(WebSockets)
        install(StatusPages) {
            domainRefusals()
            // An error sent once the response is committed, for example mid-stream, would fail, so
            // such errors are only logged by the engine.
            exception<HttpError> { call, e -> if (!call.response.isCommitted) call.text(e.status, e.message) }
            // A bad request with no message still gets a readable body.
            exception<BadRequestException> { call, e -> if (!call.response.isCommitted) call.text(400, e.message ?: "Bad request") }
            // Ktor picks the handler for the nearest matching exception class, so only failures
            // not handled above reach this one: they are logged to stderr with method and URI, and
            // answered with 500.
            exception<Throwable> { call, e ->
                System.err.println("${call.request.httpMethod.value} ${call.request.uri}: $e")
                if (!call.response.isCommitted) call.text(500, FailureReason.of(e))
            }
        }
        installLicenseGuard(license)
        // Static serving is built once here and reused by the catch-all route at the end.
        val serve = ServeFunction(StaticController())
        routing {
            // The licence controller knows the port, so it can describe the local address it is
            // served on.
            LicenseController(license, port, notifications).register(this)
            // The recordings stream pairs the list with the run targets. withIndex numbers each
            // changed pair within one connection, starting at 0, so a client's first pair carries
            // 0, the next change 1, and so on.
            EventsController(
                workspace, workspace.changes, notifications,
                recordings = sampled { recorder.list() to recorder.runTargets() }.withIndex().map { (i, r) -> RecordingsResponse(r.first, r.second, i.toLong()) },
                runs = runner.runs, demos = sampled { demos.list() }, chromeFlows = sampled { chromeFlows.list() },
                videoDemos = sampled { videoDemos.list() }, builds = compiler.builds, agents = agentSessions.drivers,
                explain = sampled { codemap.explainStatus().let { ExplainStatusResponse(it.running, it.done, it.total) } },
                boards = canvases.revisions, replays = replay.updates, gym = gym.revisions,
            ).register(this)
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
            RunProfileController(runner, tracer, notifications).register(this)
            DebugController(debugger).register(this)
            // The process list is sampled again whenever a run starts or ends.
            TracerController(tracer, recorder, scope, pokes = runner.runs).register(this)
            UnitTestsController(unitTests) { workspace.root }.register(this)
            ObservabilityController(observability).register(this)
            LiveWireController(livewire, deployables).register(this)
            StressTestController(stress, stressDesks).register(this)
            // The apps running now are the first base URLs offered.
            val running = { runner.runs.value.mapNotNull { it.appUrl } }
            ApiClientController(requests, RequestWriter { ai.models }, ProjectBaseUrls(running, requests)) { workspace.root?.toString() }.register(this)
            CodeWriterController(writer, watcher).register(this)
            GitController(git).register(this)
            VcsController(vcs, notifications).register(this)
            ChangesController(changes).register(this)
            AgentController(agentSessions).register(this)
            ReplayController(replay, agentSessions).register(this)
            McpController(mcp).register(this)
            // These two lambdas are shared by the compiler, warnings, build graph, structure and
            // environment controllers, so they all see the same root and file list.
            val root = { workspace.root }
            val files: suspend () -> List<String> = { workspace.tree().files }
            CompilerController(compiler, root, files).register(this)
            WarningsController(sweep, root, files, compiler.found).register(this)
            BuildGraphController(buildGraphs, root, files).register(this)
            // Each watcher follows the changes made after it connects.
            StructureController(structure, root, files, flow { emitAll(workspace.changes.follow(workspace.changes.position)) }).register(this)
            EnvironmentController(environments, root, files, writer = { writer }).register(this)
            LanguagesController(toolchains).register(this)
            IdeSettingsController(ideSettings).register(this)
            NavigationController(navigation).register(this)
            RefactorController(refactor).register(this)
            CompletionController(completion).register(this)
            InlineController(inline).register(this)
            LiveProblemsController(liveProblems).register(this)
            FormattingController(formatting, formatterSettings).register(this)
            LinterController(linter).register(this)
            CourseController(course).register(this)
            GymController(gym).register(this)
            QuizController(quiz).register(this)
            StampController(stamps).register(this)
            ManimController(manim).register(this)
            TraceController().register(this)
            CodeMapController(codemap).register(this)
            DataTreeController().register(this)
            FileViewController(FileViews()).register(this)
            ReadmeController(ReadmeVerifier(workspace), DiagramFixer { ai.models }).register(this)
            WorkflowController(WorkflowFile()).register(this)
            ApiDocController(apiDocs).register(this)
            ReactPreviewController(ReactPreviewCompiler(workspace)).register(this)
            ClassDiagramController(classDiagrams).register(this)
            DatabaseController(database).register(this)
            InfraController(infra, cloud, moduleRegistry).register(this)
            SupercanvasController(supercanvas, canvases).register(this)
            SceneController(scenes, canvases).register(this)
            // sceneDestination is passed as a function reference, so each use yields a new writer
            // under data/scenes.
            SceneDirectorController(director, ExplainRoutesTools(this@App), ExplainRoutesLineCount(this@App), ::sceneDestination, scenes::functionScript).register(this)
            BoardChatController(boardChats, boardChatJobs).register(this)
            PageController(pages).register(this)
            WalkthroughController(walkthrough).register(this)
            DiagramController(workspace, walkthrough).register(this)
            CloudController(cloud).register(this)
            CloudBoardController(cloudBoards).register(this)
            KubeController(kube).register(this)
            // Containers are listed with or without an open folder; the folder only marks its own.
            DockerController(docker) { workspace.root ?: Path.of("").toAbsolutePath() }.register(this)
            SlackController(slack, notifications).register(this)
            DataSourceController(dataConnections, queries, sqlAgent, indexAdvisor, indexMeasurement, redis).register(this)
            FindBugsController(
                findBugs, SetupCheck(BrowserSetup(fbData, maestro.distribution), maestro), agentSessions, findBugsTool::command,
                fbData, origins = { listOf("http://$HOST:$port", "http://localhost:$port") }, port, writer,
                workspace = { workspace.root }, serving = { runningPidNames(it) }, switchTo = vcs::switchTo,
            ).register(this)
            FindBugsSignInController(HandSignIns(fbData), workspace = { workspace.root }).register(this)
            WebSearchScreenController().register(this)
            WebsiteScreenController(codemap).register(this)
            CodeReviewController(codeReview, notifications).register(this)
            // The folder is passed as its path string, or null when none is open.
            BugReviewController(bugReview, testAgents, requirements, ReviewFocus(), folder = { workspace.root?.toString() }).register(this)
            InvestigatorController(investigator).register(this)
            PresentationController(ChangePresentation(git, changes), PageFolder.of(data), notifications).register(this)
            ProjectorController(Projector(changes)).register(this)
            DashboardController(dashboard).register(this)
            TimelineController(timeline).register(this)
            GitRepositoriesController(gitChoice).register(this)
            DeliveryRetroController(retros).register(this)
            DemoController(demos, ffmpeg, demoSuggestions).register(this)
            DemoScreenController(studio).register(this)
            VideoDemoController(videoDemos).register(this)
            ChromeController(chromeFlows, demos, videoDemos) { workspace.root }.register(this)
            MobilePilotController(mobilePilot) { workspace.root }.register(this)
            SpeechController(speech).register(this)
            TestPilotController(testProjects, testPilot, testSetup, webExplores, apiExplores, useCases) { workspace.root }.register(this)
            TestAgentController(testAgentChats, AppRunRoutesPicture(specChatRunner)::invoke, AppRunRoutesScreen(specChatRunner)::invoke).register(this)
            // Whatever no route above takes is a file of the web UI.
            route("{...}") { handle { serve(call) } }
        }
    }

    private companion object {
        /**
         * The server and the port probe both bind the IPv4 loopback address only, so other
         * machines cannot reach it.
         */
        const val HOST = "127.0.0.1"
        /**
         * This is the role text sent with every git question asked of the assistant's model.
         */
        const val VCS_ROLE = "You help someone work with git in their code folder. Answer with just what is asked."
    }
}
