package com.altatix.cli.controller.explain

import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.sse
import com.altatix.scene.SceneException
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneScript
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.DirectorResult
import com.altatix.scenedirector.SceneDirector
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.scene.CanvasDirectRequest
import com.altatix.supercanvas.scene.CanvasScenes
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow

/**
 * The scene agent's HTTP routes: the panel's direct turn, its streamed variant, and the canvas board's direct turn.
 */
class SceneDirectorController(
    private val director: SceneDirector,
    private val codeTools: () -> List<AgentTool>,
    private val lines: suspend (String) -> Int,
    private val destination: () -> suspend (DirectorResult) -> DirectorResult,
    private val draft: suspend (String) -> SceneScript = { throw SceneException(404, "No function to draft.") }
) {
    fun register(routes: Route) {
        /** One direct turn: the request in the body, the director's result back as JSON. */
        routes.post("/api/scene/direct") {
            val request = call.body(DirectorRequest::class.java, 8_000_000)
            call.json(director.direct(request, codeTools(), lines, destination = destination()))
        }

        /**
         * The chat panel's direct turn, streamed: every tool read (`read`), draft (`draft`), cast (`cast`) and tool
         * outcome (`toolResult`) reach the reader as they happen, and the answer (`done`) carries the board
         * direction. A RELAY turn that carries the function's symbol gets its draft first. Any failure is sent as
         * an `error` event.
         */
        routes.post("/api/scene/direct/stream") {
            val request = call.body(DirectStreamRequest::class.java)
            // The refs are joined with ", ", for example "The reader pointed at: a.kt, b.kt.".
            val pointed = if (request.refs.isEmpty()) "" else "The reader pointed at: ${request.refs.joinToString()}."
            val relay = SceneView.of(request.view) == SceneView.RELAY
            // A draft is attempted only for a RELAY view with a non-blank symbol. A SceneException
            // from draft falls back to writing from nothing. Any other exception escapes before
            // the stream starts, so it is not sent as an `error` event.
            val start: SceneScript? = if (relay && !request.symbol.isNullOrBlank()) {
                try {
                    draft(request.symbol)
                } catch (ignored: SceneException) {
                    null
                }
            } else {
                null
            }
            val relayHint = when {
                !relay -> ""
                // The hint must match the mode below: a draft means REVISE with RELAY_FROM_DRAFT,
                // and no draft means WRITE with RELAY_FROM_NOTHING.
                start != null -> RELAY_FROM_DRAFT
                else -> RELAY_FROM_NOTHING
            }
            // Empty parts are dropped, so there are no blank lines. With neither refs nor a relay
            // view, the context is "".
            val context = listOf(pointed, relayHint).filter { it.isNotEmpty() }.joinToString("\n")
            val tools = codeTools()
            // The right side of + wins, so a code tool sharing a scene tool's name shows the scene
            // tool's title.
            val titles = tools.associate { it.name to it.title } + DIRECTOR_TITLES
            // destination() is called once per request, outside the flow, and that one value
            // serves the whole turn.
            val keep = destination()
            // The unlimited buffer lets every trySend in the callbacks succeed, so progress events
            // are not dropped while the reader is slow. The catch after it turns any failure
            // during the turn into a single `error` event that closes the stream.
            val events = channelFlow {
                val result = director.direct(
                    request = DirectorRequest(
                        goal = request.goal,
                        mode = if (start != null) DirectorMode.REVISE else DirectorMode.WRITE,
                        script = start,
                        context = context,
                        model = request.model,
                        thinking = request.thinking
                    ),
                    tools = tools, symbolExists = lines,
                    onProgress = { read ->
                        val arguments = when (read.tool) {
                            "write_script", "edit_script" -> null
                            else -> asked(read.arguments)
                        }
                        trySend(DirectorEvent(type = "read", title = titles[read.tool] ?: read.tool, arguments = arguments, said = read.said))
                    },
                    view = { view ->
                        trySend(DirectorEvent(type = "draft", view = view))
                    },
                    cast = { cast ->
                        trySend(DirectorEvent(type = "cast", cast = cast))
                    },
                    onWrite = { outcome ->
                        trySend(DirectorEvent(
                            type = "toolResult", detail = outcome.result.summary,
                            ok = outcome.ok, locations = outcome.result.locations
                        ))
                    },
                    destination = keep
                )
                // A story exists only when the result has a script. The streamed turn sends it
                // with no blocks, while the canvas turn sends the board's blocks.
                val story = result.script?.let {
                    BoardStory(it, emptyList(), result.summary, result.view.id, result.why)
                }
                // `done` uses the suspending send, unlike the progress events, and is the last
                // event of a turn that succeeds.
                send(DirectorEvent(type = "done", direction = BoardDirection(result, story)))
            }.buffer(Int.MAX_VALUE).catch { e ->
                emit(DirectorEvent(type = "error", said = e.message ?: "The scene agent could not answer."))
            }
            call.sse(events) { sse, event -> sse.send(event.type, event) }
        }

        /**
         * The canvas panel's direct turn: the board is turned into a script when it can be, the director writes
         * or revises it, and the result comes back as the board's direction.
         */
        routes.post("/api/supercanvas/boards/scene/direct") {
            val request = call.body(CanvasDirectRequest::class.java, 8_000_000)
            // A board that cannot become a script counts as empty, so the turn writes from the
            // code instead of revising.
            val current = try {
                CanvasScenes.script(request.title, request.document)
            } catch (ignored: SceneException) {
                null
            }
            val goal = request.goal.trim().ifEmpty {
                "Tell this board as a lively scene a newcomer understands in two minutes: what happens, in order, and why it matters."
            }
            // The checks run in order. A script with no board nodes is read as a saved scene, and
            // any other script came from board elements.
            val extra = when {
                current == null -> "The board is empty: write the scene from the code."
                request.document.nodes.isEmpty() -> "The reader is watching a saved scene. Revise its current script when they ask for a change."
                else -> "This scene was made from a board: its blocks are the board's elements. Keep their ids; change names, kinds, steps and everything else as the story needs."
            }
            // Earlier chat lines go after the mode hint, one "- " line each.
            val priorContext = if (request.conversation.isEmpty()) extra else
                extra + "\n\nThe chat so far:\n" + request.conversation.joinToString("\n") { "- $it" }
            val result = director.direct(
                request = DirectorRequest(
                    goal = goal,
                    mode = if (current == null) DirectorMode.WRITE else DirectorMode.REVISE,
                    script = current,
                    context = priorContext,
                    model = request.model,
                    thinking = request.thinking
                ),
                tools = codeTools(), symbolExists = lines
            )
            val story = result.script?.let {
                BoardStory(
                    script = it,
                    blocks = CanvasScenes.blocks(request.document),
                    summary = result.summary,
                    viewId = result.view.id,
                    why = result.why
                )
            }
            call.json(BoardDirection(result, story))
        }
    }

    /** The string and number values of a tool call's JSON arguments, joined with " · "; empty when unreadable. */
    private fun asked(arguments: String): String = runCatching {
        // Only top-level string and number values are kept. For example,
        // {"path":"a.kt","line":12,"deep":true} gives "a.kt · 12". Malformed JSON gives "".
        Json.mapper.readTree(arguments).properties()
            .filter { (_, value) -> value.isString || value.isNumber }
            .joinToString(" · ") { (_, value) -> if (value.isString) value.asString() else value.toString() }
    }.getOrDefault("")

    private companion object {
        /** Reader-facing names for the scene tools; anything unlisted shows its wire name. */
        val DIRECTOR_TITLES = mapOf(
            "read_script" to "Reading the scene",
            "write_script" to "Writing the scene",
            "edit_script" to "Changing the scene",
            "preview_step" to "Looking at a step",
            "lint_script" to "Checking how it teaches",
            "use_recipe" to "Choosing how to tell it",
            "cite" to "Citing the code"
        )

        /** Told to a RELAY turn WITHOUT a draft to start from (the model writes the script itself). */
        const val RELAY_FROM_NOTHING =
            "They asked for a relay: load the relay recipe (use_recipe relay) and write the script with view relay, its phases and a log line on every step."

        /** Told to a RELAY turn WITH a draft cut from the code: the model's job is to turn it into an explanation. */
        const val RELAY_FROM_DRAFT =
            "They asked for a relay. The scene you are given is a draft the app cut from the code with no model: it is true to the code and plain. Load the relay recipe (use_recipe relay), read the function and what it calls, then make the draft an explanation: name what each stage is for, word the beats, fold what does not matter. Keep view relay."
    }
}
