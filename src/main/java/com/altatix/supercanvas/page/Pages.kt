/*
 * Stores explaining pages as JSON files holding every html version, and changes them through the
 * model. change reads the page, gathers its notes that still check out, asks the model with the
 * code tools, and saves the answer as a new version; save and undo are the only writers of
 * versions.
 */
package com.altatix.supercanvas.page

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AgentTool
import com.altatix.assistant.JsonFiles
import com.altatix.supercanvas.CanvasEvent
import com.altatix.supercanvas.page.model.*
import com.altatix.supercanvas.told
import com.altatix.workspace.WorkspaceException
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import tools.jackson.core.type.TypeReference

/** Explaining pages with their versions, changed by the model with the code tools. */
class Pages(
    dir: Path,
    private val models: () -> AiModels,
    private val tools: () -> List<AgentTool>,
    private val notes: suspend (String, String) -> List<String>,
    private val checked: suspend (String) -> Int,
) {
    private val files = JsonFiles(dir)

    /**
     * Pages come in the order files.list gives, unsorted.
     */
    fun list(): List<Page> = files.list("").map { open(it.removeSuffix(".json")) }

    fun open(id: String): Page = page(id) ?: throw WorkspaceException(404, "That page is not here.")

    /** Each save is a new version; an id not seen yet starts a page. */
    fun save(id: String, request: PageSave): Page =
        if (!id.matches(ID)) throw WorkspaceException(400, "That is no page id.")
        else write(Page(id, request.title, request.root, page(id)?.versions.orEmpty() + request.html))

    /** Goes back to [version], forgetting the ones after it. */
    fun undo(id: String, version: Int): Page = open(id).let { write(it.copy(versions = it.versions.take(version))) }

    fun delete(id: String) {
        page(id)?.let { files.delete("$id.json") }
    }

    fun change(id: String, request: PageChange): Flow<CanvasEvent> = channelFlow {
        val page = open(id)
        // Only the notes that name code still in the folder are told.
        val cited = notes(page.root, page.title).filter { checked(it) > 0 }
        val prompt = "${request.ask}\n\nThe page \"${page.title}\" now:\n${page.html}" +
            if (cited.isEmpty()) "" else "\n\nIt is about: ${cited.joinToString()}"
        // Each tool call the model makes is sent as a read event before the page comes back.
        val answer = models().run(listOf(SystemMessage.from(ROLE), UserMessage.from(prompt)), tools(), request.model, request.thinking) {
            trySend(CanvasEvent("read", it.tool))
        }
        // The whole answer text becomes the new version, title and root unchanged.
        send(CanvasEvent("page", save(id, PageSave(page.title, page.root, answer.text))))
    }.told()

    private fun page(id: String): Page? =
        if (!id.matches(ID)) null else files.read("$id.json", object : TypeReference<Page?>() {}) { null }

    private fun write(page: Page) = page.also { files.write("${it.id}.json", it) }

    private companion object {
        val ID = Regex("[A-Za-z0-9-]+")
        const val ROLE = "You change an explaining HTML page as asked, reading the code with the tools when it helps. Answer with the whole new page only."
    }
}
