/*
 * Turns prompts into boards by asking the model for plain lines and parsing them into nodes and
 * edges, and streams each turn as CanvasEvents. generate asks with the BOARD role and board parses
 * and lays out the answer; stream wraps generate in start, node and done events; revise writes the
 * current board back as text and goes through stream again. Every flow ends in told, so a thrown
 * failure arrives as an error event.
 */
package com.altatix.supercanvas

import com.altatix.ai.AiModels
import com.altatix.scene.model.Scene
import com.altatix.supercanvas.board.Board
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.model.*
import com.altatix.supercanvas.compose.*
import com.altatix.supercanvas.intent.Intent
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasScenes
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/** One event of a streamed turn, sent under its [type]. */
data class CanvasEvent(val type: String, val data: Any? = null)

/** A failure ends the stream as an `error` event. */
fun Flow<CanvasEvent>.told(): Flow<CanvasEvent> = catch { emit(CanvasEvent("error", it.message)) }

/** Boards drawn by the model from a prompt, and pages composed by the [writer]. */
class SupercanvasManager(private val models: () -> AiModels, private val writer: PageWriter) {

    /**
     * The title is the prompt's first line cut to 80 characters; an empty prompt gives an empty
     * title.
     */
    suspend fun generate(request: BoardRequest): Board =
        Board(request.prompt.lines().first().take(80), request.layout, board(ask(BOARD, request.prompt, request.model, request.thinking), request.layout))

    fun stream(request: BoardRequest): Flow<CanvasEvent> = flow {
        emit(CanvasEvent("start"))
        val board = generate(request)
        // Nodes are sent only after the whole answer is parsed; done then carries the full board
        // with its edges.
        board.document.nodes.forEach { emit(CanvasEvent("node", it)) }
        emit(CanvasEvent("done", board))
    }.told()

    /**
     * A blank query returns nothing without calling the model; otherwise the answer's non-empty
     * trimmed lines, at most five.
     */
    suspend fun suggest(q: String): List<String> =
        if (q.isBlank()) emptyList() else ask(SUGGEST, q).lines().map { it.trim() }.filter { it.isNotEmpty() }.take(5)

    suspend fun understand(request: IntentRequest): Intent {
        val answer = ask(INTENT, request.text, request.model).lowercase()
        // "scene" is looked for before "page", so an answer naming both picks scene; one naming
        // neither, such as "Board.", falls back to board.
        return Intent(listOf("scene", "page").firstOrNull { it in answer } ?: "board", request.text)
    }

    fun compose(request: ComposeRequest): Flow<CanvasEvent> = flow {
        emit(CanvasEvent("writing"))
        emit(writer.write(request.goal, request.about)?.let { CanvasEvent("page", it) } ?: CanvasEvent("error", "No page came of it."))
    }.told()

    fun layouts(): List<String> = listOf("flow", "grid", "column")

    /** The board is told in the lines the model answers in. */
    fun revise(request: ReviseRequest): Flow<CanvasEvent> {
        val names = request.document.nodes.associate { it.id to it.name }
        // The board is written in the line form the BOARD role asks for, so the model can answer
        // with a whole new board; that answer is parsed afresh, with ids given anew from n1.
        val now = request.document.nodes.map { "${it.name}: ${it.text}" } + request.document.edges.map { "${names[it.from]} -> ${names[it.to]}" }
        return stream(BoardRequest(request.ask + "\n\nThe board now:\n" + now.joinToString("\n"), request.layout, request.model, request.thinking))
    }

    fun scene(request: BoardSceneRequest): Scene = CanvasScenes.script(request.title, request.document).cast()

    private suspend fun ask(role: String, question: String, model: String? = null, thinking: String? = null): String =
        models().run(listOf(SystemMessage.from(role), UserMessage.from(question)), model = model, thinking = thinking).text

    /** One node per line `Name: what it is`, one edge per line `A -> B`. */
    private fun board(text: String, layout: String): CanvasDocument {
        val nodes = LinkedHashMap<String, CanvasNode>()
        val edges = mutableListOf<CanvasEdge>()
        // getOrPut keeps a name's first sighting: ids follow first appearance, and a node first
        // seen in a link keeps empty text even if a later "Name: text" line describes it.
        fun node(name: String, about: String = "") = nodes.getOrPut(name) { CanvasNode("n${nodes.size + 1}", name = name, text = about) }
        // Leading list marks are dropped, so "- Cache: holds rows" names node Cache with text
        // "holds rows".
        for (line in text.lines().map { it.trim().trimStart('-', '*', ' ') }.filter { it.isNotEmpty() }) {
            val link = line.split("->", limit = 2).map { it.trim() }
            if (link.size == 2) edges += CanvasEdge(node(link[0]).id, node(link[1]).id)
            else node(line.substringBefore(':').trim(), line.substringAfter(':', "").trim())
        }
        // Nodes are placed in insertion order: grid puts four per row, so the sixth node (i=5)
        // lands at x=240, y=160; column stacks at y=i*120; flow or any other layout spreads along
        // x=i*240.
        return CanvasDocument(nodes.values.mapIndexed { i, n ->
            when (layout) {
                "grid" -> n.copy(x = i % 4 * 240, y = i / 4 * 160)
                "column" -> n.copy(y = i * 120)
                else -> n.copy(x = i * 240)
            }
        }, edges)
    }

    private companion object {
        const val BOARD = "Draw a board that explains what is asked. Answer only with lines: `Name: what it is` per element, `A -> B` per link."
        const val SUGGEST = "Suggest up to five boards worth drawing about what the reader typed, one short line each."
        const val INTENT = "Say in one word whether the reader wants a board, a page or a scene."
    }
}
