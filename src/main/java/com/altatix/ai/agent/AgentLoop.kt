/*
 * Runs a tool-calling conversation in rounds: each round sends the whole history with the tool
 * specifications, appends the model's reply, and either returns its text or runs every requested
 * tool and appends each result before the next round. Token usage is summed across rounds and tool
 * calls are collected in the order they ran. A model that is still requesting tools after
 * MAX_ROUNDS rounds ends the run with AI_TOO_MANY_ROUNDS.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.client.Json
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.TokenUsage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** One tool call of a run, as the model asked it and what the tool answered. */
data class ToolUse(val tool: String, val arguments: String, val result: String)

/** A run's final text, its tool calls, and the tokens of all its rounds. */
data class AgentAnswer(val text: String, val tools: List<ToolUse>, val usage: TokenUsage)

/** Rounds a run may take before it is stopped, so a model that keeps calling tools cannot loop forever. */
const val MAX_ROUNDS = 16

/**
 * Lets [model] answer [messages], running each tool it calls and handing back the result, until
 * it answers in text. [used] hears each tool call once it has run.
 */
suspend fun runAgent(
    model: ChatModel,
    messages: List<ChatMessage>,
    tools: List<AgentTool>,
    used: (ToolUse) -> Unit = {},
): AgentAnswer {
    // A copy, so the caller's list is left alone; it grows by the reply and by one result per tool
    // call each round.
    val history = messages.toMutableList()
    // With duplicate names, associateBy keeps the last tool of that name.
    val byName = tools.associateBy { it.name }
    val calls = mutableListOf<ToolUse>()
    var usage = TokenUsage(0, 0)
    repeat(MAX_ROUNDS) {
        val request = ChatRequest.builder().messages(history)
        // Tool specifications are sent only when there are tools, so a plain question goes out
        // without them.
        if (tools.isNotEmpty()) request.toolSpecifications(tools.map { it.specification() })
        // Interruptible, so stopping a turn also ends a model call that is still waiting.
        val response = runInterruptible(Dispatchers.IO) { model.chat(request.build()) }
        // A round whose response has no usage adds nothing to the total.
        response.tokenUsage()?.let { usage = usage.add(it) }
        val reply = response.aiMessage()
        history += reply
        // A final reply without text returns an empty string.
        if (!reply.hasToolExecutionRequests()) return AgentAnswer(reply.text().orEmpty(), calls, usage)
        for (call in reply.toolExecutionRequests()) {
            val tool = byName[call.name()]
            // A failing tool is told to the model, which may try another way.
            val result = try {
                // Blank arguments are read as an empty object, and an unknown tool name becomes a
                // message to the model rather than a failure of the run.
                tool?.execute?.invoke(Json.mapper.readTree(call.arguments().ifBlank { "{}" }))
                    ?: "There is no tool named ${call.name()}."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "The tool failed: ${e.message ?: e.javaClass.simpleName}"
            }
            ToolUse(call.name(), call.arguments(), result).also { calls += it; used(it) }
            // Each result is tied to its request, so the model can match answers when one reply
            // asked for several tools.
            history += ToolExecutionResultMessage.from(call, result)
        }
    }
    // Reached only when all 16 rounds ended in tool requests.
    throw AiFailure("AI_TOO_MANY_ROUNDS", "The model kept calling tools for $MAX_ROUNDS rounds without answering.")
}
