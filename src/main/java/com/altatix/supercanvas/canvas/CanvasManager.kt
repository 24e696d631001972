package com.altatix.supercanvas.canvas

import com.altatix.assistant.JsonFiles
import com.altatix.supercanvas.canvas.model.AssetBytes
import com.altatix.supercanvas.canvas.model.Canvas
import com.altatix.supercanvas.canvas.model.CanvasAsset
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.altatix.workspace.WorkspaceException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Base64
import java.util.UUID
import tools.jackson.core.type.TypeReference

/** The stored boards, one JSON file each, and their assets, under [dir]. */
class CanvasManager(private val dir: Path) {
    private val files = JsonFiles(dir)

    /** Scenes and boards made on request are handed back as made; nothing is kept until the reader saves one. */
    suspend fun <T> generated(make: suspend () -> T): T = make()

    fun templates(): List<Canvas> = TEMPLATES

    fun list(): List<Canvas> = files.list("boards").map { open(it.removeSuffix(".json")) }.sortedByDescending { it.updatedAt }

    fun create(request: CanvasCreate): Canvas {
        val document = request.document ?: TEMPLATES.firstOrNull { it.id == request.template }?.document ?: CanvasDocument()
        return write(Canvas(UUID.randomUUID().toString(), request.title.ifBlank { "Untitled board" }, document))
    }

    fun open(id: String): Canvas = files.read("boards/${safe(id)}.json", object : TypeReference<Canvas>() {}) {
        throw WorkspaceException(404, "That board is not here.")
    }

    /** A scene as an editable board: its actors become elements, its beats links. */
    fun scene(request: CanvasSceneRequest): Canvas = create(CanvasCreate(request.title.ifBlank { request.scene.title }, document = CanvasDocument(
        request.scene.actors.mapIndexed { i, a -> CanvasNode(a.id, a.kind, a.name, a.file.orEmpty(), x = i * 240) },
        request.scene.beats.mapNotNull { b -> b.to?.let { CanvasEdge(b.from, it, b.say) } },
    )))

    /** A scene kept whole as a board. */
    fun fromScene(request: SceneBoardRequest): Canvas =
        create(CanvasCreate(request.title.ifBlank { request.script.title }, document = CanvasDocument(script = request.script)))

    fun save(id: String, request: CanvasSave): Canvas = write(open(id).copy(title = request.title, document = request.document))

    fun delete(id: String) {
        files.delete("boards/${safe(id)}.json")
    }

    fun addAsset(id: String, upload: CanvasAssetUpload): CanvasAsset {
        open(id)
        return keep(upload)
    }

    /** Keeps [upload]'s bytes with its media type beside them. */
    fun keep(upload: CanvasAssetUpload): CanvasAsset {
        val id = UUID.randomUUID().toString()
        Files.createDirectories(dir.resolve("assets"))
        Files.write(dir.resolve("assets/$id"), Base64.getDecoder().decode(upload.data))
        Files.writeString(dir.resolve("assets/$id.type"), upload.mediaType)
        return CanvasAsset(id, upload.name, upload.mediaType, "/api/supercanvas/assets/$id")
    }

    fun asset(id: String): AssetBytes {
        val file = dir.resolve("assets/${safe(id)}")
        if (!Files.isRegularFile(file)) throw WorkspaceException(404, "That asset is not here.")
        return AssetBytes(Files.readAllBytes(file), Files.readString(file.resolveSibling("$id.type")))
    }

    private fun write(canvas: Canvas) = canvas.copy(updatedAt = Instant.now().toString()).also { files.write("boards/${it.id}.json", it) }

    // Ids name files, so only plain ones are read.
    private fun safe(id: String) = id.takeIf { it.matches(ID) } ?: throw WorkspaceException(404, "That board is not here.")

    private companion object {
        val ID = Regex("[A-Za-z0-9-]+")
        val TEMPLATES = listOf(
            Canvas("blank", "Blank"),
            Canvas("flow", "Flow", CanvasDocument(
                listOf(CanvasNode("start", "step", "Start"), CanvasNode("work", "step", "Work", x = 240), CanvasNode("end", "step", "End", x = 480)),
                listOf(CanvasEdge("start", "work"), CanvasEdge("work", "end")),
            )),
            Canvas("compare", "Compare", CanvasDocument(listOf(CanvasNode("a", "column", "Before"), CanvasNode("b", "column", "After", x = 400)))),
        )
    }
}
