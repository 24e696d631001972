/*
 * Gives the model a write_page tool alongside the caller's tools. Each call stores the page,
 * renders it in a headless browser from a temporary file, and answers the model with the problems
 * found or the rendered height. write returns the last call's page, height and problems together
 * with the model's closing text.
 */
package com.altatix.explainer

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolUse
import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

data class ExplainRequest(
    val goal: String, val viewDescription: String, val model: String? = null, val thinking: String? = null,
    val currentPage: String? = null, val conversation: List<String> = emptyList(),
)

data class ExplainPage(val html: String, val title: String, val summary: String)

data class PageSeen(val height: Int)

data class ExplainResult(val page: ExplainPage?, val summary: String, val seen: PageSeen?, val problems: List<String>)

/** Writes an explaining page through the model, each version looked at in a headless browser. */
class ExplainerAgent(private val models: AiModels) {

    suspend fun write(request: ExplainRequest, tools: List<AgentTool>, onRead: (ToolUse) -> Unit = {}): ExplainResult {
        var page: ExplainPage? = null
        var seen: PageSeen? = null
        var problems = emptyList<String>()
        val writePage = AgentTool("write_page", "Writing the page", "Writes the page as one HTML document; answers what a browser saw.", SCHEMA) {
            page = ExplainPage(it.path("html").asString(""), it.path("title").asString(""), it.path("summary").asString(""))
            val (height, found) = look(page.html)
            seen = height?.let(::PageSeen)
            problems = found
            // The problems go back to the model one per line; with none, the answer is the height,
            // e.g. "It shows 1450px tall."
            found.joinToString("\n").ifEmpty { "It shows ${height}px tall." }
        }
        // The prompt joins the goal, the view description, the chat so far and the current page
        // with blank lines between them; absent parts are left out.
        val prompt = listOfNotNull(
            request.goal, request.viewDescription,
            request.conversation.joinToString("\n", "The chat so far:\n").takeIf { request.conversation.isNotEmpty() },
            request.currentPage?.let { "The page now:\n$it" },
        ).joinToString("\n\n")
        val answer = models.run(listOf(SystemMessage.from(ROLE), UserMessage.from(prompt)), tools + writePage, request.model, request.thinking, onRead)
        return ExplainResult(page, answer.text, seen, problems)
    }

    /** The page's height in a browser, and what is wrong with it. */
    private suspend fun look(html: String): Pair<Int?, List<String>> = withContext(Dispatchers.IO) {
        val file = Files.writeString(Files.createTempFile("wtfcode-page", ".html"), html)
        val browser = LiveBrowser()
        try {
            browser.open(file.toUri().toString(), Viewport(1280, 800))
            // Waits up to ten seconds for loading to end; on timeout the height is read anyway.
            withTimeoutOrNull(10_000) { browser.page.first { !it.loading } }
            // A page without a body counts as zero tall and is reported as showing nothing.
            val height = browser.evaluate("document.body ? document.body.scrollHeight : 0").asInt()
            height to listOfNotNull("The page shows nothing.".takeIf { height == 0 })
        } catch (e: AutomatorSetupException) {
            // A browser that cannot be set up gives no height, and its message becomes the only
            // problem.
            null to listOf(e.message.orEmpty())
        } finally {
            // The browser is closed and the temporary file deleted whether the look succeeded or
            // failed.
            browser.close()
            Files.delete(file)
        }
    }

    private companion object {
        val SCHEMA: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("html").addStringProperty("title").addStringProperty("summary").required("html").build()
        const val ROLE = "You explain code with one self-contained HTML page: read the code with the tools, write it with write_page, " +
            "mend what its check finds, then sum it up in a sentence."
    }
}
