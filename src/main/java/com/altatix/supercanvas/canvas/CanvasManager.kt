/*
 * Stores boards as JSON files under boards/ and uploaded assets as raw bytes under assets/, all in
 * one folder. Every board write goes through write, which stamps updatedAt and bumps revision so
 * watchers of revisions see it; delete bumps it too. Ids are matched against a plain pattern
 * before they name a file, and a bad or unknown id ends in a 404 WorkspaceException.
 */
package com.altatix.supercanvas.canvas

import com.altatix.assistant.JsonFiles
import com.altatix.supercanvas.canvas.model.*
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.altatix.workspace.WorkspaceException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tools.jackson.core.type.TypeReference

/** The stored boards, one JSON file each, and their assets, under [dir]. */
class CanvasManager(private val dir: Path) {
    private val files = JsonFiles(dir)
    private val revision = MutableStateFlow(0L)

    /** Grows with each board written or deleted. */
    val revisions: StateFlow<Long> = revision

    /** Nothing made on request is kept until the reader saves it. */
    suspend fun <T> generated(make: suspend () -> T): T = make()

    fun templates(): List<Canvas> = TEMPLATES

    /**
     * Reads every stored board and sorts by the updatedAt text, newest first.
     */
    fun list(): List<Canvas> = files.list("boards").map { open(it.removeSuffix(".json")) }.sortedByDescending { it.updatedAt }

    /**
     * A given document wins over the template; an unknown or absent template gives an empty
     * document, and a blank title becomes "Untitled board".
     */
    fun create(request: CanvasCreate): Canvas = write(Canvas(
        UUID.randomUUID().toString(), request.title.ifBlank { "Untitled board" },
        request.document ?: TEMPLATES.firstOrNull { it.id == request.template }?.document ?: CanvasDocument(),
    ))

    /** A scene as an editable board: its actors become elements, its beats links. */
    fun scene(request: CanvasSceneRequest): Canvas = create(CanvasCreate(request.title.ifBlank { request.scene.title }, document = CanvasDocument(
        request.scene.actors.mapIndexed { i, a -> CanvasNode(a.id, a.kind, a.name, a.file.orEmpty(), x = i * 240) },
        request.scene.beats.mapNotNull { b -> b.to?.let { CanvasEdge(b.from, it, b.say) } },
    )))

    /** A scene kept whole as a board. */
    fun fromScene(request: SceneBoardRequest): Canvas =
        create(CanvasCreate(request.title.ifBlank { request.script.title }, document = CanvasDocument(script = request.script)))

    /**
     * The fallback given to read throws the same 404 as a bad id.
     */
    fun open(id: String): Canvas = files.read("boards/${safe(id)}.json", object : TypeReference<Canvas>() {}) { throw missing() }

    /**
     * Opens first, so an unknown id is a 404 and the board keeps its id; title and document are
     * replaced whole.
     */
    fun save(id: String, request: CanvasSave): Canvas = write(open(id).copy(title = request.title, document = request.document))

    fun delete(id: String) {
        files.delete("boards/${safe(id)}.json")
        revision.value++
    }

    /**
     * Only checks that the board exists; the asset's id is not stored on the board.
     */
    fun addAsset(id: String, upload: CanvasAssetUpload): CanvasAsset = open(id).let { keep(upload) }

    /** Keeps [upload]'s bytes, its media type beside them. */
    fun keep(upload: CanvasAssetUpload): CanvasAsset {
        val id = UUID.randomUUID().toString()
        Files.createDirectories(dir.resolve("assets"))
        // Base64.getDecoder throws IllegalArgumentException on text that is not base64, before
        // anything is written.
        Files.write(dir.resolve("assets/$id"), Base64.getDecoder().decode(upload.data))
        Files.writeString(dir.resolve("assets/$id.type"), upload.mediaType)
        return CanvasAsset(id, upload.name, upload.mediaType, "/api/supercanvas/assets/$id")
    }

    fun asset(id: String): AssetBytes {
        val file = dir.resolve("assets/${safe(id)}")
        if (!Files.isRegularFile(file)) throw missing()
        // The media type comes from the .type file keep wrote beside the bytes.
        return AssetBytes(Files.readAllBytes(file), Files.readString(file.resolveSibling("$id.type")))
    }

    /**
     * The returned copy carries the new stamp, so callers get what was written.
     */
    private fun write(canvas: Canvas) = canvas.copy(updatedAt = Instant.now().toString()).also { files.write("boards/${it.id}.json", it); revision.value++ }

    // Ids name files, so only plain ones are read.
    private fun safe(id: String) = id.takeIf { it.matches(ID) } ?: throw missing()

    private fun missing() = WorkspaceException(404, "That is not among the boards.")

    private companion object {
        val ID = Regex("[A-Za-z0-9-]+")
        val TEMPLATES = listOf(
            Canvas("blank", "Blank"),
            Canvas("flow", "Flow", CanvasDocument(listOf(CanvasNode("a", "step", "Start"), CanvasNode("b", "step", "End", x = 240)), listOf(CanvasEdge("a", "b")))),
        )
    }
}
