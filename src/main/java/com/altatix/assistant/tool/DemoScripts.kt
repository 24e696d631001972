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

/** A look at the app stopped at a step that could not be done. */
class DemoStepsStopped(val failure: String) : Exception(failure)

/** What the assistant may do with demos: write scripts, look at the app, record and reword. */
interface DemoScripts {
    fun actions(): Map<String, Map<String, String>>
    fun problems(script: DemoScript): List<String>
    fun wants(path: String): Boolean
    fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse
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

    /** The assistant's demo tools; each answers JSON, or the reason it could not. */
    fun tools(): List<AgentTool> = listOf(
        AgentTool("demo_actions", "Demo actions", "The step actions a demo script may use and what each means.", JsonObjectSchema.builder().build()) {
            Json.write(actions())
        },
        AgentTool("demo_record", "Record a demo", "Checks a demo script {title, origin, scenes:[{title, narration, steps}]} and records it; answers the job id.",
            JsonObjectSchema.builder().addStringProperty("script").required("script").build()) { args ->
            val script = Json.read<DemoScript>(args.path("script").asString())
            val problems = problems(script)
            if (problems.isNotEmpty()) Json.write(mapOf("problems" to problems)) else Json.write(mapOf("id" to record(script)))
        },
        AgentTool("demo_look", "Look at the app", "Opens path of origin, plays steps (a JSON list) and says where it ended.",
            JsonObjectSchema.builder().addStringProperty("origin").addStringProperty("path").addStringProperty("steps").required("origin").build()) { args ->
            val steps = args.path("steps").asString("").ifBlank { "[]" }.let { Json.mapper.readValue(it, Array<DemoStep>::class.java).toList() }
            try {
                Json.write(look(args.path("origin").asString(), args.path("path").asString(null), steps).copy(jpeg = null))
            } catch (stopped: DemoStepsStopped) {
                Json.write(mapOf("stopped" to stopped.failure))
            }
        },
        AgentTool("demo_status", "Demo status", "The state of the demo job id.", JsonObjectSchema.builder().addStringProperty("id").required("id").build()) { args ->
            Json.write(demo(args.path("id").asString()))
        },
    )
}
