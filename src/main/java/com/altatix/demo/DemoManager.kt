/*
 * Keeps demo jobs as JSON under the open folder's demo directory and moves them through recording,
 * editing and export. record validates a script with check, saves a job in state recording and
 * launches a coroutine that opens a studio screen through screen, replays each scene with play and
 * stores one JPEG per scene, then marks the job recorded or failed. edit and reword rewrite saved
 * scenes and per-scene seconds under lock, and export turns frames and seconds into an mp4 with
 * ffmpeg and narrations into an srt. look and capture reuse screen and play for one-off views.
 */
package com.altatix.demo

import com.altatix.assistant.JsonFiles
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.live.LiveInput
import com.altatix.automator.run.Viewport
import com.altatix.client.request.DemoCaptureRequest
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.DemoCaptureResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoLookResponse
import com.altatix.client.response.DemoSignInResponse
import com.altatix.demo.capture.SceneFailed
import com.altatix.demo.export.FfmpegSource
import com.altatix.demo.export.runFfmpeg
import com.altatix.demo.live.StudioBrowser
import com.altatix.demo.live.StudioScreen
import com.altatix.demo.needs.NeedRun
import com.altatix.demo.needs.NeedStarter
import com.altatix.demo.surface.web.AppLauncher
import com.altatix.demo.surface.web.AppNotStarted
import com.altatix.demo.surface.web.Reachable
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference

/** What a step shape means, for the assistant writing scripts. */
class DemoAction(val means: String)

/**
 * Demo Studio: scripts recorded against the user's app in the studio browser, one JPEG per scene,
 * then exported with ffmpeg. Jobs are jobs/<id>.json with their frames and files under the folder's
 * demo folder.
 */
class DemoManager(
    private val folder: (Path) -> Path,
    private val root: () -> Path?,
    private val needStarter: NeedStarter,
    private val launcher: AppLauncher,
    private val studio: StudioBrowser,
    private val ffmpeg: FfmpegSource,
) {
    /**
     * SupervisorJob keeps one failing recording from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Job id to its recording coroutine, so cancel can stop it; the coroutine removes its own
     * entry when it finishes.
     */
    private val running = ConcurrentHashMap<String, Job>()
    /**
     * Guards job-file writes and read-modify-write; synchronized is reentrant, so update can call
     * save while already holding it.
     */
    private val lock = Any()

    /**
     * Written by request handlers and read by studioApp on other threads.
     */
    @Volatile
    private var lastApp: String? = null

    /**
     * root is read on every call, so jobs follow whichever folder is open now; with none open the
     * answer is 409.
     */
    private fun dir(): Path = folder(root() ?: throw DemoException(409, "Open a folder to make demos."))

    private fun files() = JsonFiles(dir())

    private fun jobDir(id: String): Path {
        // Only ids shaped like UUID.randomUUID().toString(), 36 hex digits and dashes, reach the
        // file system; anything else is 404.
        if (!ID.matches(id)) throw DemoException(404, "There is no demo $id.")
        return dir().resolve("jobs").resolve(id)
    }

    fun demo(id: String): DemoJobResponse {
        // Called only for its id check.
        jobDir(id)
        return files().read("jobs/$id.json", object : TypeReference<DemoJobResponse>() {}) { throw DemoException(404, "There is no demo $id.") }
    }

    private fun save(job: DemoJobResponse): DemoJobResponse = job.also { synchronized(lock) { files().write("jobs/${it.id}.json", it) } }

    /**
     * Reading, changing and saving all happen under lock, so two changes to one job do not
     * interleave.
     */
    private fun update(id: String, change: (DemoJobResponse) -> DemoJobResponse) = synchronized(lock) { save(change(demo(id))) }

    /**
     * Each listed file name minus .json is read back through demo.
     */
    fun list(): List<DemoJobResponse> = files().list("jobs").map { demo(it.removeSuffix(".json")) }

    /** The demos that have been exported. */
    fun library(): List<DemoJobResponse> = list().filter { it.files.isNotEmpty() }

    fun actions(): Map<String, Map<String, DemoAction>> = mapOf(
        "goto" to mapOf("{action, url}" to DemoAction("Opens url, a path of the app's origin.")),
        "click" to mapOf("{action, x, y}" to DemoAction("Clicks the page at x, y (CSS pixels of a 1280x800 page).")),
        "type" to mapOf("{action, text}" to DemoAction("Types text into the focused field.")),
        "key" to mapOf("{action, text}" to DemoAction("Presses the key named text, such as Enter.")),
        "wait" to mapOf("{action, ms}" to DemoAction("Waits ms milliseconds.")),
    )

    /**
     * Collects every problem instead of stopping at the first; record reports only the first.
     */
    fun check(script: DemoScript): List<String> = buildList {
        if (!script.origin.startsWith("http")) add("The origin must be an http(s) address.")
        if (script.scenes.isEmpty()) add("The script has no scenes.")
        script.scenes.forEachIndexed { i, scene ->
            scene.steps.forEach { step ->
                if (step.action !in actions()) add("Scene ${i + 1}: there is no action \"${step.action}\".")
                if (step.action == "goto" && step.url.isNullOrBlank()) add("Scene ${i + 1}: goto needs a url.")
            }
        }
    }

    fun record(request: DemoRecordRequest): DemoJobResponse {
        val script = request.script
        check(script).firstOrNull()?.let { throw DemoException(400, it) }
        // Every scene starts at 3.0 seconds, so three scenes give [3.0, 3.0, 3.0] until edit
        // changes them.
        val job = save(DemoJobResponse(UUID.randomUUID().toString(), script.title, script.origin, "recording", script.scenes, script.scenes.map { 3.0 }))
        lastApp = script.origin
        val frames = Files.createDirectories(jobDir(job.id).resolve("frames"))
        // record returns the saved job at once; this coroutine moves the state on later.
        running[job.id] = scope.launch {
            val outcome = try {
                // screen releases the browser whether the scenes succeed or throw.
                screen(script.origin) { screen ->
                    script.scenes.forEachIndexed { i, scene ->
                        play(screen.browser, script.origin, scene.steps)
                        val jpeg = studio.frame(screen) ?: throw SceneFailed("Scene ${i + 1} showed nothing.")
                        // Scene i's frame is frames/i.jpg, the name frame and export look for.
                        Files.write(frames.resolve("$i.jpg"), jpeg)
                    }
                }
                null
            } catch (failed: SceneFailed) {
                // Scene failures and refusals become the job's error; cancellation is neither, so
                // a cancelled recording skips the update below and keeps the state cancel wrote.
                failed.failure
            } catch (failed: DemoException) {
                failed.message
            }
            update(job.id) { it.copy(state = if (outcome == null) "recorded" else "failed", error = outcome) }
            running.remove(job.id)
        }
        return job
    }

    fun cancel(id: String): DemoJobResponse {
        running.remove(id)?.cancel()
        // Only a job still recording turns cancelled; any other job is saved unchanged.
        return update(id) { if (it.state == "recording") it.copy(state = "cancelled") else it }
    }

    fun delete(id: String) {
        val dir = jobDir(id)
        // cancel throws 404 for an id with no job file, before anything is deleted.
        cancel(id)
        dir.toFile().deleteRecursively()
        files().delete("jobs/$id.json")
    }

    /** Whether each need answers at its ready address now. */
    suspend fun needs(needs: List<DemoNeed>): List<Map<String, Any>> =
        needs.map { mapOf("name" to it.name, "ready" to (it.ready.startsWith("http") && Reachable.check(it.ready))) }

    suspend fun startNeed(need: DemoNeed): NeedRun {
        val root = root() ?: throw DemoException(409, "Open a folder to start what the demo needs.")
        // The probe given to the starter counts the need ready only when its ready address is
        // http(s) and answers.
        return needStarter.start(need, root) { need.ready.startsWith("http") && Reachable.check(need.ready) }
    }

    suspend fun app(origin: String): Map<String, Any> {
        lastApp = origin
        return mapOf("origin" to origin, "up" to Reachable.page(origin))
    }

    suspend fun startApp(origin: String, runner: String?): Map<String, Any?> {
        val root = root() ?: throw DemoException(409, "Open a folder to start its app.")
        val phases = mutableListOf<String>()
        val launched = try {
            // A blank runner uses start, otherwise startWith with that runner; both report phases
            // through the callback.
            if (runner.isNullOrBlank()) launcher.start(origin, root) { phases += it } else launcher.startWith(runner, origin, root) { phases += it }
        } catch (failed: AppNotStarted) {
            throw DemoException(502, failed.message)
        }
        // The launched url, not the asked origin, becomes lastApp.
        lastApp = launched.url
        return mapOf("url" to launched.url, "phases" to phases)
    }

    fun studioApp(): String? = lastApp

    fun edit(id: String, scene: String, edit: DemoSceneEdit): DemoJobResponse = update(id) { job ->
        val i = scene.toIntOrNull()?.takeIf { it in job.scenes.indices } ?: throw DemoException(404, "Demo $id has no scene $scene.")
        val old = job.scenes[i]
        job.copy(
            scenes = job.scenes.toMutableList().also { it[i] = old.copy(title = edit.title ?: old.title, narration = edit.narration ?: old.narration) },
            seconds = job.seconds.toMutableList().also { it[i] = edit.seconds?.coerceIn(0.5, 60.0) ?: it[i] },
        )
    }

    /**
     * Narrations pair with scenes by index: a scene with no entry keeps its narration and extra
     * entries are dropped.
     */
    fun reword(id: String, wording: DemoWording): DemoJobResponse = update(id) { job ->
        job.copy(
            title = wording.title ?: job.title,
            scenes = job.scenes.mapIndexed { i, scene -> scene.copy(narration = wording.narrations.getOrNull(i) ?: scene.narration) },
        )
    }

    /** Writes the recorded frames as an mp4 (each frame for its scene's seconds) and the narration as srt. */
    suspend fun export(id: String, formats: List<String>): DemoJobResponse {
        val job = demo(id)
        // Only a recorded job has a frame for every scene.
        if (job.state != "recorded") throw DemoException(409, "Demo $id is not recorded yet.")
        val dir = jobDir(id)
        val out = Files.createDirectories(dir.resolve("files"))
        val written = mutableListOf<String>()
        if ("mp4" in formats) {
            val list = dir.resolve("frames.txt")
            // Each frame holds for its seconds and the last file is listed again with no duration
            // so the concat demuxer keeps the last duration; scenes of 3.0 and 5.0 give file 0,
            // duration 3.0, file 1, duration 5.0, file 1.
            Files.writeString(list, job.scenes.indices.joinToString("") { "file 'frames/$it.jpg'\nduration ${job.seconds[it]}\n" } + "file 'frames/${job.scenes.lastIndex}.jpg'\n")
            // ffmpeg runs in the job folder so the relative frame and output paths resolve; the
            // scale rounds width and height down to even numbers, which yuv420p needs.
            runFfmpeg(ffmpeg.get(), dir, "-f", "concat", "-safe", "0", "-i", "frames.txt", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p", "-r", "25", "files/demo.mp4")
            written += "demo.mp4"
        }
        if ("srt" in formats) {
            var at = 0.0
            Files.writeString(out.resolve("demo.srt"), job.scenes.mapIndexed { i, scene ->
                val line = "${i + 1}\n${srt(at)} --> ${srt(at + job.seconds[i])}\n${scene.narration}\n\n"
                at += job.seconds[i]
                line
            }.joinToString(""))
            written += "demo.srt"
        }
        if (written.isEmpty()) throw DemoException(400, "Ask for mp4 or srt.")
        // distinct keeps a repeated export from listing a file twice.
        return update(id) { it.copy(files = (it.files + written).distinct()) }
    }

    private fun srt(seconds: Double): String {
        // Truncates to whole milliseconds: 3725.5 s is 3725500 ms and prints as 01:02:05,500.
        val ms = (seconds * 1000).toLong()
        return "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    }

    /**
     * A non-numeric scene maps to -1.jpg, which record never writes, so it ends in 404.
     */
    fun frame(id: String, scene: String): Path =
        jobDir(id).resolve("frames").resolve("${scene.toIntOrNull() ?: -1}.jpg").takeIf(Files::isRegularFile)
            ?: throw DemoException(404, "Demo $id has no frame for scene $scene.")

    /**
     * Only names already in the job's files list resolve; any other name is 404 before the folder
     * is touched.
     */
    fun file(id: String, name: String): Path =
        name.takeIf { it in demo(id).files }?.let { jobDir(id).resolve("files").resolve(it) }?.takeIf(Files::isRegularFile)
            ?: throw DemoException(404, "Demo $id has no file $name.")

    /** Plays [steps] from [path] of [origin] and shows where they end. */
    suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse =
        screen(origin.trimEnd('/') + "/" + path.orEmpty().trimStart('/')) { screen ->
            play(screen.browser, origin, steps)
            val jpeg = studio.frame(screen)
            val page = screen.browser.page.value
            DemoLookResponse(page.url, page.title, jpeg?.let { Base64.getEncoder().encodeToString(it) })
        }

    /** Whether a sign-in is kept for [origin], so recordings start signed in. */
    fun signIn(origin: String): DemoSignInResponse = DemoSignInResponse(origin, Files.isRegularFile(studio.kept(origin)))

    /** Records the steps the Chrome extension recorded, one scene per step. */
    fun fromRecording(recorded: ChromeFlowResponse): DemoJobResponse {
        val origin = runCatching { java.net.URI(recorded.url).let { "${it.scheme}://${it.authority}" } }.getOrElse { recorded.url }
        // Each recorded step becomes its own scene titled Step 1, Step 2 and so on, with empty
        // narration.
        val scenes = recorded.steps.mapIndexed { i, step -> DemoScene("Step ${i + 1}", "", listOf(step)) }
        return record(DemoRecordRequest(DemoScript(recorded.title, origin, scenes)))
    }

    suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse {
        val look = look(request.origin, request.path, request.steps)
        val jpeg = look.jpeg ?: throw DemoException(502, "The page showed nothing.")
        val file = Files.createDirectories(dir().resolve("captures")).resolve(UUID.randomUUID().toString() + ".jpg")
        // look hands the frame back as base64, so it is decoded to bytes before writing.
        Files.write(file, Base64.getDecoder().decode(jpeg))
        return DemoCaptureResponse(file.toString())
    }

    /**
     * Opens at 1280x800, the page size the click coordinates of actions() refer to, and releases
     * the screen however use ends.
     */
    private suspend fun <T> screen(url: String, use: suspend (StudioScreen) -> T): T {
        val screen = studio.open(url, Viewport(1280, 800))
        try {
            return use(screen)
        } finally {
            studio.release(screen)
        }
    }

    private suspend fun play(browser: LiveBrowser, origin: String, steps: List<DemoStep>) {
        for (step in steps) {
            when (step.action) {
                "goto" -> {
                    val url = step.url.orEmpty()
                    // Relative urls join the origin with exactly one slash between them.
                    browser.navigate(if (url.startsWith("http")) url else origin.trimEnd('/') + "/" + url.trimStart('/'))
                    // Waits 300 ms after navigating before reading the page's problem, which fails
                    // the scene.
                    delay(300)
                    browser.page.value.problem?.let { throw SceneFailed("$url did not load: $it") }
                }
                "click" -> listOf(LiveInput.Pointer.Kind.DOWN, LiveInput.Pointer.Kind.UP).forEach {
                    // A click is a left DOWN then UP at x, y; a missing coordinate is 0.
                    browser.input(LiveInput.Pointer(it, step.x ?: 0.0, step.y ?: 0.0, "left", 1))
                }
                "type" -> browser.input(LiveInput.Text(step.text.orEmpty()))
                "key" -> listOf(true, false).forEach { browser.input(LiveInput.Key(it, step.text.orEmpty())) }
                "wait" -> delay((step.ms ?: 500).coerceAtMost(10_000))
                else -> throw SceneFailed("There is no action \"${step.action}\".")
            }
        }
    }

    private companion object {
        val ID = Regex("[0-9a-f-]{36}")
    }
}
