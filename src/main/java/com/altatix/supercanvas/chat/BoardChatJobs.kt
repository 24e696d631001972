/*
 * Runs each chat turn as a coroutine in the given scope and keeps its Job per chat so stop and
 * delete can cancel it. run records the user message and marks the chat running, returns at once,
 * and the job asks the scene or page agent, then appends the reply and clears running, status and
 * draft. While it runs, tool use and progress reach the chat's status through BoardChats.update.
 */
package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.supercanvas.chat.model.*
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs chat turns in the background. */
class BoardChatJobs(
    private val chats: BoardChats,
    private val pages: PageAgent,
    private val scenes: SceneAgent,
    private val scope: CoroutineScope,
) {
    private val jobs = ConcurrentHashMap<String, Job>()

    fun run(id: String, request: ChatRun): BoardChat {
        val before = chats.open(id)
        val chat = chats.update(id) { it.copy(messages = it.messages + ChatMessage("user", request.text), running = true, status = "Reading") }
        // Built from the chat before the new message, so conversation holds only earlier turns and
        // the new ask goes as request.text.
        val conversation = before.messages.map { "${it.role}: ${it.text}" }
        jobs[id] = scope.launch {
            val reply = try {
                if (request.scene) {
                    val watch = SceneWatch({ observed(id, it) }) { shown -> chats.update(id) { it.copy(draft = shown) } }
                    val told = scenes.tell(SceneAsk(request.text, request.refs, conversation, request.model, request.thinking), watch)
                    ChatMessage("assistant", told.answer.ifBlank { told.summary }, story = told.story)
                } else {
                    // The newest message carrying page html is what the page agent changes.
                    val current = before.messages.lastOrNull { it.page?.html != null }?.page?.html
                    val made = pages.write(
                        PageAsk(request.text, request.refs, request.model, request.thinking, current, conversation),
                        { observed(id, it) },
                        { status(id, it) },
                    )
                    ChatMessage("assistant", made.summary, made)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled turn writes no reply; stop has already cleared the
                // running state.
                throw e
            } catch (e: Exception) {
                // Any other failure still ends the turn, as an assistant message with the error's
                // text.
                ChatMessage("assistant", e.message ?: "The turn failed.")
            }
            chats.update(id) { it.copy(messages = it.messages + reply, running = false, status = "", draft = null) }
        }
        return chat
    }

    fun stop(id: String): BoardChat {
        jobs[id]?.cancel()
        return chats.update(id) { it.copy(running = false, status = "", draft = null) }
    }

    fun delete(id: String) {
        jobs.remove(id)?.cancel()
        chats.delete(id)
    }

    // Each tool the agent uses is shown as the chat's status.
    private fun observed(id: String, tools: List<AgentTool>) = tools.map { tool ->
        AgentTool(tool.name, tool.title, tool.description, tool.inputSchema) { status(id, tool.title); tool.execute(it) }
    }

    private fun status(id: String, text: String) {
        chats.update(id) { it.copy(status = text) }
    }
}
