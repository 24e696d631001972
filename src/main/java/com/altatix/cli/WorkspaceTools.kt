package com.altatix.cli

import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** The open folder's index as tools a model may call: the ones WTFCode's MCP prompts name for finding and reading code. */
internal fun App.workspaceTools(): List<AgentTool> {
    fun tool(name: String, title: String, description: String, argument: String, about: String, run: suspend (String) -> Any?) =
        AgentTool(name, title, description, JsonObjectSchema.builder().addStringProperty(argument, about).required(argument).build()) { arguments ->
            Json.write(run(arguments.path(argument).asString("")) ?: "Nothing found.")
        }
    return listOf(
        tool("search_code", "Search code", "The pieces of code that best match some words.", "query", "What to look for") { workspace.search(it, 8) },
        tool("find_symbol", "Find symbol", "Functions and classes of a name, with their symbol_id.", "name", "The name or part of it") { workspace.symbols(it, 20, null) },
        tool("read_code", "Read code", "The code of a symbol.", "symbol_id", "A symbol_id from find_symbol") { workspace.code(it) },
        tool("find_references", "Find references", "Who calls a symbol and what it calls.", "symbol_id", "A symbol_id from find_symbol") { workspace.references(it) },
    )
}
