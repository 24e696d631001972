/*
 * Keeps each board chat as one JSON file named by its id and, for chats someone watches, a
 * StateFlow that every write updates. All changes go through update, which reads, changes and
 * writes under one lock, so updates from jobs and requests do not overwrite each other.
 */
package com.altatix.supercanvas.chat

import com.altatix.assistant.JsonFiles
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.canvas.model.*
import com.altatix.supercanvas.chat.model.*
import com.altatix.workspace.WorkspaceException
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import tools.jackson.core.type.TypeReference

/** Board chats kept as JSON files; each change reaches those who watch the chat. */
class BoardChats(dir: Path, private val canvases: CanvasManager) {
    private val files = JsonFiles(dir)
    private val live = ConcurrentHashMap<String, MutableStateFlow<BoardChat>>()

    fun list(): List<BoardChat> = files.list("").map { open(it.removeSuffix(".json")) }.sortedByDescending { it.updatedAt }

    fun create(request: ChatCreate): BoardChat = write(BoardChat(UUID.randomUUID().toString(), request.title.ifBlank { "New chat" }))

    fun open(id: String): BoardChat =
        (if (id.matches(ID)) files.read("$id.json", object : TypeReference<BoardChat?>() {}) { null } else null)
            ?: throw WorkspaceException(404, "That board chat is not in this folder.")

    fun save(id: String, request: ChatSave): BoardChat = update(id) { it.copy(title = request.title, messages = request.messages) }

    fun addPicture(id: String, upload: CanvasAssetUpload): CanvasAsset = open(id).let { canvases.keep(upload) }

    fun makeBoard(id: String, request: ChatBoard): Canvas = open(id).let { canvases.create(CanvasCreate(request.title, document = request.document)) }

    /**
     * The first watcher seeds the flow from the file and later writes push into it; an unknown id
     * throws from open.
     */
    fun watch(id: String): Flow<BoardChat> = live.computeIfAbsent(id) { MutableStateFlow(open(id)) }

    internal fun update(id: String, change: (BoardChat) -> BoardChat): BoardChat = synchronized(this) { write(change(open(id))) }

    internal fun delete(id: String) {
        // Opened first, so deleting an unknown chat is a 404.
        files.delete("${open(id).id}.json")
        live.remove(id)
    }

    private fun write(chat: BoardChat) = chat.copy(updatedAt = Instant.now().toString()).also {
        files.write("${it.id}.json", it)
        // Only chats with a live flow are pushed; others are just written.
        live[it.id]?.value = it
    }

    private companion object {
        val ID = Regex("[A-Za-z0-9-]+")
    }
}
