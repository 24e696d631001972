/*
 * Runs one AI turn that writes or revises a scene script. direct builds its own script tools
 * around a local script variable and hands them, with the caller's code tools, to the model. When
 * the model stops, direct returns whatever the script then holds. Every write through write_script
 * or edit_script passes through written, which stores the script, reports it through view, cast
 * and onWrite, and answers the model with lint's problems so it can mend them. The recipe the
 * model picked goes into the result, and the result passes through destination before it is
 * returned.
 */
package com.altatix.scenedirector

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneScript
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

enum class DirectorMode { WRITE, REVISE }

/** A turn: write a scene for [goal], or revise [script]; [context] is what the reader pointed at or said before. */
data class DirectorRequest(
    val goal: String,
    val mode: DirectorMode = DirectorMode.WRITE,
    val script: SceneScript? = null,
    val context: String = "",
    val model: String? = null,
    val thinking: String? = null,
)

/** The script the turn ended with, [why] told so (the recipe used), and where it was [kept]. */
data class DirectorResult(
    val script: SceneScript?,
    val view: SceneView,
    val summary: String,
    val why: String?,
    val answer: String,
    val problems: List<String>,
    val kept: String? = null,
)

/** A tool called and what it [said]. */
data class DirectorRead(val tool: String, val arguments: String, val said: String)

/** A write of the script: [ok] when nothing is to mend. */
data class ScriptOutcome(val ok: Boolean, val result: ScriptCheck)
data class ScriptCheck(val summary: String, val locations: List<CodeLocation>)

/** Has the AI write or revise a scene script with its script tools beside the code [tools]; each write is told to [view], [cast] and [onWrite]. */
class SceneDirector(private val models: () -> AiModels, private val evidence: suspend (EvidenceRequest) -> List<LinkEvidence>) {
    /**
     * The tools run inside models().run, so script and recipe are changed by the model's tool
     * calls and are read again only after run returns.
     */
    suspend fun direct(
        request: DirectorRequest,
        tools: List<AgentTool>,
        symbolExists: suspend (String) -> Int,
        onProgress: (DirectorRead) -> Unit = {},
        view: (SceneScript) -> Unit = {},
        cast: (Scene) -> Unit = {},
        onWrite: (ScriptOutcome) -> Unit = {},
        destination: suspend (DirectorResult) -> DirectorResult = { it },
    ): DirectorResult {
        // The request's script is the start in both modes, so even a WRITE turn lets read_script
        // and edit_script see a script that was given.
        var script = request.script
        var recipe: String? = null
        // edit_script, preview_step and lint_script all go through current, so each fails with
        // this message until a script has been written.
        fun current() = script ?: error("There is no script yet: write one first.")

        // What keeps a scene from teaching: a gap, or code cited that is not there.
        suspend fun lint(s: SceneScript): List<String> {
            val ids = s.actors.map { it.id }.toSet()
            return listOfNotNull("The scene has no beats.".takeIf { s.beats.isEmpty() }) + s.beats.withIndex().flatMap { (i, beat) ->
                listOfNotNull("Beat ${i + 1} names an actor the scene lacks.".takeIf { beat.from !in ids || (beat.to ?: beat.from) !in ids },
                    "Beat ${i + 1} says nothing.".takeIf { beat.say.isBlank() })
            } + s.actors.filter { it.file != null && symbolExists(it.file) == 0 }.map { "${it.name} cites ${it.file}, which is not in the code." }
        }

        suspend fun written(next: SceneScript): String {
            script = next
            view(next)
            cast(next.cast())
            val problems = lint(next)
            val check = ScriptCheck(problems.joinToString("\n").ifEmpty { "The scene holds." }, next.actors.mapNotNull { a -> a.file?.let { CodeLocation(it, a.line ?: 1) } })
            onWrite(ScriptOutcome(problems.isEmpty(), check))
            return check.summary
        }

        val own = listOf(
            tool("read_script", "The scene's script as JSON.") { Json.write(script) },
            tool("write_script", "Replaces the whole script.", "script" to SCRIPT) { written(Json.mapper.treeToValue(it.path("script").json(), SceneScript::class.java)) },
            tool("edit_script", "Replaces some text of the script's JSON.", "find" to "Text of the script as it is", "replace" to "What it becomes") {
                // Edits work on the script's serialised JSON: find must occur in it literally,
                // every occurrence is replaced, and the replacement must leave JSON that Json.read
                // turns back into a SceneScript.
                val text = Json.write(current())
                val find = it.path("find").asString("")
                check(find.isNotEmpty() && find in text) { "The script does not hold that text." }
                written(Json.read(text.replace(find, it.path("replace").asString(""))))
            },
            tool("preview_step", "A beat of the script, numbered from 1, with the code that shows it.", "step" to "The beat's number") {
                // The step arrives as a string: "3" picks beats[2], and a number outside the beats
                // gives "There is no such beat.". Text that is not a number throws from toInt.
                val beat = current().beats.getOrNull(it.path("step").asString("").toInt() - 1) ?: error("There is no such beat.")
                Json.write(mapOf("beat" to beat, "evidence" to evidence(EvidenceRequest(listOf(beat)))))
            },
            tool("lint_script", "What keeps the script from teaching.") { lint(current()).joinToString("\n").ifEmpty { "Nothing to mend." } },
            tool("use_recipe", "How to tell a scene of a view.", "name" to "One of ${RECIPES.keys.joinToString()}") {
                val name = it.path("name").asString("")
                // A known name returns the recipe text and records "The <name> recipe" as the
                // result's why. An unknown name leaves recipe as it was.
                RECIPES[name]?.also { recipe = "The $name recipe" } ?: "There is no recipe $name."
            },
            tool("cite", "Whether a file or symbol is in the code, and its lines.", "what" to "A file path or symbol name") {
                val what = it.path("what").asString("")
                // symbolExists gives a line count, and only a positive count counts as present.
                symbolExists(what).let { n -> if (n > 0) "$what has $n lines." else "$what is not in the code." }
            },
        )
        // The script to revise is sent only in REVISE mode with a script. Otherwise the model is
        // asked to write anew, even when a script was given.
        val ask = "Goal: ${request.goal}\n\n${request.context}\n\n" +
            if (request.mode == DirectorMode.REVISE && script != null) "Revise this script:\n${Json.write(script)}" else "Write a new script."
        val answer = models().run(listOf(SystemMessage.from(INSTRUCTIONS), UserMessage.from(ask)), tools + own, request.model, request.thinking) {
            onProgress(DirectorRead(it.tool, it.arguments, it.result))
        }.text
        // The summary is the script's title, or the first line of the model's answer when no
        // script was written. Problems are linted again from the final script and are empty when
        // there is none.
        val final = script
        return destination(DirectorResult(final, SceneView.of(final?.view), final?.title ?: answer.lineSequence().first(), recipe, answer, final?.let { lint(it) }.orEmpty()))
    }

    /**
     * Every argument is declared as a required string property, so even preview_step's number
     * reaches run as a string.
     */
    private fun tool(name: String, description: String, vararg arguments: Pair<String, String>, run: suspend (JsonNode) -> String) = AgentTool(
        name, name, description,
        JsonObjectSchema.builder().apply { arguments.forEach { (n, about) -> addStringProperty(n, about) } }.required(arguments.map { it.first }).build(), run,
    )

    // An object, or a string of JSON.
    private fun JsonNode.json(): JsonNode = if (isString) Json.mapper.readTree(asString()) else this

    private companion object {
        const val SCRIPT = "JSON {title, view, actors: [{id, name, kind, file, line}], beats: [{from, to, say}]}"
        const val INSTRUCTIONS = "You direct scenes that explain code. Read the code, write the scene with write_script, " +
            "mend it with edit_script until lint_script finds nothing. Cite only code that is there."
        /**
         * These keys are the names use_recipe accepts and lists in its description.
         */
        val RECIPES = mapOf(
            "map" to "Actors are the parts; each beat is a link, said as what flows along it.",
            "flow" to "Actors are the steps in order; each beat moves on and says why.",
            "sequence" to "Each beat is one call, in time order, said as what is asked.",
            "timeline" to "Actors are moments in order; each beat says what changed then.",
            "relay" to "Actors are the stages a request passes; each beat hands it on with the log line that stage writes.",
        )
    }
}
