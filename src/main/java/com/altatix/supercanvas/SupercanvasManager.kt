package com.altatix.supercanvas

import com.altatix.ai.AiModels
import com.altatix.scene.model.Scene
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasScenes
import com.altatix.supercanvas.board.Board
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.PageWriter
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.Intent
import com.altatix.supercanvas.intent.IntentRequest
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

    suspend fun generate(request: BoardRequest): Board {
        val answer = ask(BOARD_ROLE, request.prompt, request.model, request.thinking)
        return Board(request.title.ifBlank { request.prompt.lines().first().take(80) }, request.layout, board(answer, request.layout))
    }

    fun stream(request: BoardRequest): Flow<CanvasEvent> = flow {
        emit(CanvasEvent("start"))
        val board = generate(request)
        board.document.nodes.forEach { emit(CanvasEvent("node", it)) }
        emit(CanvasEvent("done", board))
    }.told()

    suspend fun suggest(q: String): List<String> =
        if (q.isBlank()) emptyList() else ask(SUGGEST_ROLE, q).lines().map { it.trim() }.filter { it.isNotEmpty() }.take(5)

    suspend fun understand(request: IntentRequest): Intent {
        val answer = ask(INTENT_ROLE, request.text, request.model).lowercase()
        return Intent(KINDS.firstOrNull { it in answer } ?: "board", request.text)
    }

    fun compose(request: ComposeRequest): Flow<CanvasEvent> = flow {
        emit(CanvasEvent("writing"))
        val html = writer.write(request.goal, request.about)
        emit(if (html == null) CanvasEvent("error", "No page came of it.") else CanvasEvent("page", html))
    }.told()

    fun layouts(): List<String> = LAYOUTS

    /** The board is told to the model in the lines it answers in, with the change asked. */
    fun revise(request: ReviseRequest): Flow<CanvasEvent> {
        val names = request.document.nodes.associate { it.id to it.name }
        val now = request.document.nodes.map { "${it.name}: ${it.text}" } + request.document.edges.map { "${names[it.from]} -> ${names[it.to]}" }
        val prompt = request.ask + "\n\nThe board now:\n" + now.joinToString("\n")
        return stream(BoardRequest(prompt, request.title.ifBlank { request.ask }, request.layout, request.model, request.thinking))
    }

    /** The scene a board tells. */
    fun scene(request: BoardSceneRequest): Scene = CanvasScenes.script(request.title, request.document).cast()

    private suspend fun ask(role: String, question: String, model: String? = null, thinking: String? = null): String =
        models().run(listOf(SystemMessage.from(role), UserMessage.from(question)), model = model, thinking = thinking).text

    /** One node per line `Name: what it is`, one edge per line `A -> B`. */
    private fun board(text: String, layout: String): CanvasDocument {
        val nodes = LinkedHashMap<String, CanvasNode>()
        val edges = mutableListOf<CanvasEdge>()
        fun node(name: String, about: String = "") = nodes.getOrPut(name) { CanvasNode("n${nodes.size + 1}", name = name, text = about) }
        for (line in text.lines().map { it.trim().trimStart('-', '*', ' ') }.filter { it.isNotEmpty() }) {
            if ("->" in line) {
                val (a, b) = line.split("->", limit = 2).map { it.trim() }
                edges += CanvasEdge(node(a).id, node(b).id)
            } else {
                node(line.substringBefore(':').trim(), line.substringAfter(':', "").trim())
            }
        }
        val placed = nodes.values.mapIndexed { i, n ->
            when (layout) {
                "grid" -> n.copy(x = i % 4 * 240, y = i / 4 * 160)
                "column" -> n.copy(y = i * 120)
                else -> n.copy(x = i * 240)
            }
        }
        return CanvasDocument(placed, edges)
    }

    private companion object {
        val LAYOUTS = listOf("flow", "grid", "column")
        val KINDS = listOf("scene", "page", "board")
        const val BOARD_ROLE = "You draw a board that explains what is asked. Answer only with lines: one per element as `Name: what it is`, one per link as `A -> B`."
        const val SUGGEST_ROLE = "Suggest up to five boards worth drawing about what the reader typed, one short line each."
        const val INTENT_ROLE = "Say in one word whether the reader wants a board, a page or a scene."
    }
}
