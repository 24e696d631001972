/*
 * Declares the demo operations an assistant host must supply, and wraps each one as an AgentTool
 * the model calls by name. Each tool reads its string arguments from the call's JSON. Arguments
 * that carry JSON inside a string, such as script, steps, options, wording and request, are turned
 * into typed values through Json. The tool then calls the matching member and answers with
 * Json.write of the result. Only tools() has a body; implementers supply every other member.
 */
package com.altatix.assistant.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import com.altatix.client.request.DemoCaptureRequest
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
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path

/** A look at the app stopped at a step that could not be done. */
class DemoStepsStopped(val failure: String) : Exception(failure)

/** What the assistant may do with demos: write scripts, look at the app, record and reword. */
interface DemoScripts {
    fun actions(): Map<String, Map<String, String>>
    /**
     * An empty list means the script may be recorded; demo_record answers with these problems
     * instead of recording when any are found.
     */
    fun problems(script: DemoScript): List<String>
    /**
     * Decides which relative paths found by the demo_candidates walk are read and passed on; paths
     * it refuses are never opened.
     */
    fun wants(path: String): Boolean
    /**
     * Receives at most 3000 path and content pairs; truncated is true when the walk kept more
     * paths than that.
     */
    fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse
    /**
     * demo_record puts whatever this returns under id in its answer.
     */
    suspend fun record(script: DemoScript): String?
    suspend fun look(origin: String, path: String?, steps: List<DemoStep>): DemoLookResponse
    suspend fun signIn(origin: String): DemoSignInResponse
    fun folder(): String?
    fun studioApp(): String?
    suspend fun demo(id: String): DemoJobResponse
    suspend fun fromRecording(id: String): DemoJobResponse
    suspend fun reword(id: String, wording: DemoWording): DemoJobResponse
    suspend fun runners(): List<DemoRunner>
    suspend fun capture(request: DemoCaptureRequest): DemoCaptureResponse
    suspend fun chromeRecording(id: String?): ChromeFlowResponse?
    suspend fun keepSuggestions(options: List<Map<String, Any?>>, note: String?)

    /** The assistant's demo tools; each answers JSON, or the reason it could not. */
    fun tools(): List<AgentTool> = listOf(
        AgentTool("demo_actions", "Demo actions", "The step actions a demo script may use and what each means.", JsonObjectSchema.builder().build()) {
            Json.write(actions())
        },
        AgentTool("demo_record", "Record a demo", "Checks a demo script {title, origin, scenes:[{title, narration, steps}]} and records it; answers the job id.",
            JsonObjectSchema.builder().addStringProperty("script").required("script").build()) { args ->
            val script = Json.read<DemoScript>(args.path("script").asString())
            // Problems stop the tool before record is called. The model gets {problems:[…]} to
            // correct and resend, rather than a failed job.
            val problems = problems(script)
            if (problems.isNotEmpty()) Json.write(mapOf("problems" to problems)) else Json.write(mapOf("id" to record(script)))
        },
        AgentTool("demo_look", "Look at the app", "Opens path of origin, plays steps (a JSON list) and says where it ended.",
            JsonObjectSchema.builder().addStringProperty("origin").addStringProperty("path").addStringProperty("steps").required("origin").build()) { args ->
            val steps = args.path("steps").asString("").ifBlank { "[]" }.let { Json.mapper.readValue(it, Array<DemoStep>::class.java).toList() }
            // A missing or blank steps argument becomes an empty list, so the look only opens the
            // page. The picture is dropped with jpeg = null to keep the tool's answer small. A
            // stop at a step that cannot be done is answered as {stopped: reason} rather than an
            // error.
            try {
                Json.write(look(args.path("origin").asString(), args.path("path").asString(null), steps).copy(jpeg = null))
            } catch (stopped: DemoStepsStopped) {
                Json.write(mapOf("stopped" to stopped.failure))
            }
        },
        AgentTool("demo_status", "Demo status", "The state of the demo job id.", JsonObjectSchema.builder().addStringProperty("id").required("id").build()) { args ->
            Json.write(demo(args.path("id").asString()))
        },
        AgentTool("demo_candidates", "Demo candidates", "Scans the open folder's code for the endpoints, pages and local origins a demo can show.", JsonObjectSchema.builder().build()) {
            // The walk covers every file under the folder, but only paths that wants accepts are
            // kept. Paths are made relative to the folder, so candidates sees them as the project
            // names them.
            val root = Path.of(checkNotNull(folder()) { "No folder is open." })
            val files = Files.walk(root).use { paths -> paths.filter(Files::isRegularFile).map { root.relativize(it).toString() }.filter(::wants).toList() }
            // Only the first 3000 kept files are read, each one whole, as text in the platform
            // charset. For example, 3200 matches send 3000 files with truncated set to true.
            Json.write(candidates(files.take(3000).map { it to String(Files.readAllBytes(root.resolve(it))) }, files.size > 3000))
        },
        AgentTool("demo_keep_suggestions", "Keep demo suggestions", "Keeps the demos to suggest, options (a JSON list of objects), with a note.",
            JsonObjectSchema.builder().addStringProperty("options").addStringProperty("note").required("options").build()) { args ->
            keepSuggestions(Json.read<List<Map<String, Any?>>>(args.path("options").asString()), args.path("note").asString(null))
            // keepSuggestions returns nothing, so the answer is a fixed acknowledgement once it
            // finishes without throwing.
            Json.write(mapOf("kept" to true))
        },
        AgentTool("demo_sign_in", "Demo sign-in", "Whether a sign-in is kept for origin, so recordings start signed in.", JsonObjectSchema.builder().addStringProperty("origin").required("origin").build()) { args ->
            Json.write(signIn(args.path("origin").asString()))
        },
        AgentTool("demo_folder", "Demo folder", "The open folder whose app demos show.", JsonObjectSchema.builder().build()) {
            // A null folder is passed through under folder rather than failing, unlike
            // demo_candidates, which refuses to run without one.
            Json.write(mapOf("folder" to folder()))
        },
        AgentTool("demo_studio_app", "Demo Studio app", "The address of the app Demo Studio last started.", JsonObjectSchema.builder().build()) {
            Json.write(mapOf("url" to studioApp()))
        },
        AgentTool("demo_from_recording", "Demo from a recording", "Records a demo of the Chrome recording id, a scene a step; answers the job.",
            JsonObjectSchema.builder().addStringProperty("id").required("id").build()) { args ->
            Json.write(fromRecording(args.path("id").asString()))
        },
        AgentTool("demo_reword", "Reword a demo", "Rewords the demo id with wording {title, narrations:[one a scene]}.",
            JsonObjectSchema.builder().addStringProperty("id").addStringProperty("wording").required("id", "wording").build()) { args ->
            Json.write(reword(args.path("id").asString(), Json.read<DemoWording>(args.path("wording").asString())))
        },
        AgentTool("demo_runners", "Demo runners", "The open folder's runners that start its app, with their state and addresses.", JsonObjectSchema.builder().build()) {
            Json.write(runners())
        },
        AgentTool("demo_capture", "Capture a picture", "Opens path of origin, plays steps and keeps a picture of the page; request is {origin, path, steps}.",
            JsonObjectSchema.builder().addStringProperty("request").required("request").build()) { args ->
            Json.write(capture(Json.read<DemoCaptureRequest>(args.path("request").asString())))
        },
        AgentTool("demo_chrome_recording", "Chrome recording", "The Chrome recording id with its steps, or the first one kept when id is left out.",
            JsonObjectSchema.builder().addStringProperty("id").build()) { args ->
            Json.write(chromeRecording(args.path("id").asString(null)))
        },
    )
}
