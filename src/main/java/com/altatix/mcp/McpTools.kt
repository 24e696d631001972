/*
 * This is the contract McpServer serves from. Tools and prompts are listed and looked up by name
 * on each request, a refusal is checked before each tool call, and the instructions go into the
 * initialize reply.
 */
package com.altatix.mcp

import com.altatix.ai.agent.AgentTool

/** What an MCP server serves: its tools and prompts, and what it tells a client or refuses it. */
interface McpTools {
    fun tools(): List<AgentTool>

    suspend fun prompts(): List<McpPrompt>

    /** Why a tool call of [session] cannot be answered now; null when it can. */
    fun refusal(session: McpSession): String?

    fun instructions(session: McpSession): String
}

/** A client's session: the folder it said it works in, if any. */
data class McpSession(val folder: String? = null)

/** A prompt template; its [body] holds `{{name}}` and `{{name|default}}` placeholders for its arguments. */
data class McpPrompt(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<McpPromptArgument>,
    val body: String,
)

/**
 * prompts/get refuses a call that leaves a required argument absent or blank.
 */
data class McpPromptArgument(val name: String, val description: String, val required: Boolean = false)
