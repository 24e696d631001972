/*
 * Wire types of the assistant: its status, saved conversations, the events one chat turn streams,
 * token usage and each agent's instructions, tools and memory. ChatEvent is one flat class whose
 * type says which optional fields are set, and NON_NULL keeps the unset ones out of the JSON.
 */
package com.altatix.client.response

import com.fasterxml.jackson.annotation.JsonInclude

/** The assistant's settings as the web UI shows them; keys are never sent back, only which providers have one. */
data class AiStatusResponse(
    val provider: String,
    val model: String,
    val thinking: String?,
    val endpoint: String?,
    val ready: Boolean,
    val keys: List<String>,
    val providers: List<String>,
)

/**
 * messages is a count here, unlike ConversationResponse, which holds the list.
 */
data class ConversationSummary(val id: String, val title: String, val updatedAt: Long, val messages: Int)

/**
 * files defaults to an empty list.
 */
data class ConversationMessage(val role: String, val text: String, val at: Long, val files: List<String> = emptyList())

data class ConversationResponse(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<ConversationMessage>,
)

/** One event of a chat turn: start, tool, answer, error, stopped or done. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ChatEvent(
    val type: String,
    val turnId: String? = null,
    val conversationId: String? = null,
    val text: String? = null,
    val tool: String? = null,
    val arguments: String? = null,
    val result: String? = null,
    val code: String? = null,
)

/** One model call of an agent, ok or failed; [tokens] is what a turn cost. */
data class UsageTurn(
    val id: String,
    val agent: String,
    val provider: String,
    val model: String,
    val at: Long,
    val inputTokens: Int,
    val outputTokens: Int,
    val ok: Boolean,
    val code: String? = null,
    val error: String? = null,
) {
    /**
     * Worked out on each read, not stored: 1200 input and 300 output tokens give 1500. As a public
     * getter Jackson also writes it as tokens.
     */
    val tokens: Int get() = inputTokens + outputTokens
}

/**
 * Totals for one agent: turns, failures and both token counts.
 */
data class AgentUsage(val agent: String, val turns: Int, val failures: Int, val inputTokens: Int, val outputTokens: Int)

/**
 * agents breaks the same kinds of totals down per agent.
 */
data class UsageResponse(
    val days: Int,
    val turns: Int,
    val failures: Int,
    val inputTokens: Int,
    val outputTokens: Int,
    val agents: List<AgentUsage>,
)

data class MemoryEntry(val id: String, val text: String, val at: Long)

/**
 * A tool an agent may use, with its title and description.
 */
data class ToolInfo(val name: String, val title: String, val description: String)

/** An agent of the assistant: what it is told, its tools and what it remembers. */
data class AiAgentResponse(
    val agent: String,
    val instructions: String,
    val tools: List<ToolInfo>,
    val memory: List<MemoryEntry>,
)
