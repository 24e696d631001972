/*
 * Describes one callable tool once and offers it in both forms its callers need: a langchain4j
 * ToolSpecification for runAgent and a plain map schema for MCP, both built from the same
 * inputSchema.
 */
package com.altatix.ai.agent

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.internal.JsonSchemaElementUtils
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool a model may call: served to langchain4j models as a [ToolSpecification] and over MCP
 * with [schema] as its JSON Schema.
 */
class AgentTool(
    val name: String,
    val title: String,
    val description: String,
    val inputSchema: JsonObjectSchema,
    /** Runs the tool on the model's arguments; the text goes back to the model. */
    val execute: suspend (JsonNode) -> String,
) {
    /**
     * The title is not part of this; only name, description and input schema are sent to the
     * model.
     */
    fun specification(): ToolSpecification =
        ToolSpecification.builder().name(name).description(description).parameters(inputSchema).build()

    /** The input schema as a JSON Schema object. */
    fun schema(): Map<String, Any> = JsonSchemaElementUtils.toMap(inputSchema)
}
