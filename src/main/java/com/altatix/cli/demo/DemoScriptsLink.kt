package com.altatix.cli.demo

import com.altatix.assistant.tool.DemoScripts
import com.altatix.assistant.tool.DemoStepsStopped
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoRunner
import com.altatix.client.response.DemoSignInResponse
import com.altatix.demo.DemoException
import com.altatix.demo.DemoManager
import com.altatix.demo.capture.SceneFailed
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.discover.CandidateScanner
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * The demo script tool, backed by the demo manager, the Chrome recordings
 * and the candidate scanner.
 */
internal class DemoScriptsLink(
    private val demos: DemoManager,
    private val chrome: ChromeFlows? = null,
    private val scanner: CandidateScanner = CandidateScanner(),
    /**
     * Lists the runners in the folder [root] gives. [root] is asked at the
     * moment of each call, never bound. Left out, no runners are listed.
     */
    private val services: RunnerDemoServices? = null,
    private val root: () -> Path? = { null },
    private val suggestions: DemoSuggestionsLink? = null,
) : DemoScripts {
    /**
     * Hands the suggestions and their note on to [suggestions]; does
     * nothing when there is none.
     */
    override suspend fun keepSuggestions(options: List<Map<String, Any?>>, note: String?) {
        suggestions?.keep(options, note)
    }

    /**
     * Each action with its step shapes and what each one means, as the
     * demo manager states them.
     */
    override fun actions(): Map<String, Map<String, String>> =
        demos.actions().mapValues { (_, actions) ->
            actions.mapValues { (_, shape) -> shape.means }
        }

    /**
     * The reasons a script would not do its job, as the demo manager
     * checks it.
     */
    override fun problems(script: DemoScript): List<String> = demos.check(script)

    /** Whether the scanner wants to read the file at [path]. */
    override fun wants(path: String): Boolean = scanner.wants(path)

    /** The candidates the scanner finds in the given files. */
    override fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse =
        scanner.scan(files, truncated)

    /** Starts recording [script] and gives back the job id. */
    override suspend fun record(script: DemoScript): String? =
        demos.record(DemoRecordRequest(script)).id

    // Only SceneFailed is turned into the tool's stop. Every other failure from the demo manager
    // propagates unchanged.
    override suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse =
        try {
            demos.look(origin, path, steps)
        } catch (failed: SceneFailed) {
            // A failed scene is reported as the tool's stop, with its failure.
            throw DemoStepsStopped(failed.failure)
        }

    override suspend fun signIn(origin: String): DemoSignInResponse = demos.signIn(origin)

    // This is null when no folder is set. The folder is read at the moment of the call, never
    // cached.
    override fun folder(): String? = root()?.toString()

    override fun studioApp(): String? = demos.studioApp()

    override suspend fun demo(id: String): DemoJobResponse = demos.demo(id)

    override suspend fun fromRecording(id: String): DemoJobResponse {
        val flows =
            chrome ?: throw DemoException(503, "Recordings are not kept here.")
        // A failure while fetching the recording propagates to the caller here, unlike in
        // chromeRecording, where it turns into null.
        val recorded = flows.recorded(id)
        return demos.fromRecording(recorded)
    }

    override suspend fun reword(id: String, wording: DemoWording): DemoJobResponse =
        demos.reword(id, wording)

    // An empty list comes back when either the folder or the runner services are absent. The
    // folder is read fresh on each call, so a folder set later is picked up.
    override suspend fun runners(): List<DemoRunner> =
        root()?.let { services?.list(it) } ?: emptyList()

    override suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse =
        demos.capture(request)

    // With no id it takes the first recording listed.
    override suspend fun chromeRecording(id: String?): ChromeFlowResponse? {
        val flows = chrome ?: return null
        // A blank id counts the same as a missing one. Either way the first listed recording is
        // used, and the result is null when none are listed.
        return if (id.isNullOrBlank()) {
            flows.list().firstOrNull()
        } else {
            // A recording that cannot be fetched gives null; a cancelled caller stops.
            runCatching { flows.get(id) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        }
    }
}
