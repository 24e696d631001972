/*
 * Handles MCP JSON-RPC messages. initialize opens a session under a fresh UUID that is returned
 * for the session header, and every later message must name a live session. Requests go through
 * answer to the tools and prompts of McpTools. Protocol problems become JSON-RPC error objects,
 * while refusals and failing tools come back as ordinary results with isError set. Sessions stay
 * in a concurrent map until end removes them.
 */
package com.altatix.mcp

import com.altatix.client.Json
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import tools.jackson.databind.JsonNode

/** What to answer an MCP message with: the session header, the JSON-RPC body (none for a notification) and the status. */
data class McpResponse(val session: String?, val body: Any?, val status: Int = 200)

/** An MCP server over JSON-RPC: tools and prompts of [tools], in sessions that [initialize][handle] opens. */
class McpServer(private val tools: McpTools) {
    private val sessions = ConcurrentHashMap<String, McpSession>()

    /** Answers one JSON-RPC message of [session] (none before initialize); [folder] replaces the folder the session named. */
    suspend fun handle(raw: String, session: String?, folder: String?): McpResponse {
        // A body that does not parse, or is not an object (a batch array, for example), gets a
        // parse error with a null id and status 400.
        val message = runCatching { Json.mapper.readTree(raw) }.getOrNull()?.takeIf { it.isObject }
            ?: return McpResponse(session, error(null, PARSE_ERROR, "The body is not a JSON-RPC message."), 400)
        val id = message.get("id")
        // A missing method reads as empty and later ends as method-not-found.
        val method = message.path("method").asString("")
        val params = message.path("params")
        // initialize needs no session header, and every call opens a new session even when one is
        // named.
        if (method == "initialize") {
            val opened = McpSession(folder)
            val sessionId = UUID.randomUUID().toString()
            sessions[sessionId] = opened
            // The client's protocolVersion is echoed back, and VERSION is used when the client
            // sends none.
            val result = mapOf(
                "protocolVersion" to params.path("protocolVersion").asString("").ifEmpty { VERSION },
                "capabilities" to mapOf("tools" to emptyMap<String, Any>(), "prompts" to emptyMap<String, Any>()),
                "serverInfo" to mapOf("name" to "wtfcode", "version" to "1"),
                "instructions" to tools.instructions(opened),
            )
            return McpResponse(sessionId, reply(id, result))
        }
        if (session == null) return McpResponse(null, error(id, INVALID_REQUEST, "Initialize first: this message has no Mcp-Session-Id."), 400)
        val known = sessions[session] ?: return McpResponse(null, error(id, INVALID_REQUEST, "The session $session has ended; initialize again."), 404)
        // A folder sent with this message applies to this call only; the stored session keeps its
        // own.
        val current = folder?.let { known.copy(folder = it) } ?: known
        // A notification gets no answer.
        if (id == null || id.isNull) return McpResponse(session, null, 202)
        // Only McpError becomes an error body here; any other exception from answer reaches the
        // caller.
        val body = try {
            reply(id, answer(method, params, current))
        } catch (e: McpError) {
            error(id, e.code, e.message)
        }
        return McpResponse(session, body)
    }

    /** Ends a session; false when there is none of that id. */
    fun end(sessionId: String): Boolean = sessions.remove(sessionId) != null

    private suspend fun answer(method: String, params: JsonNode, session: McpSession): Any = when (method) {
        "ping" -> emptyMap<String, Any>()
        "tools/list" -> mapOf("tools" to tools.tools().map { mapOf("name" to it.name, "title" to it.title, "description" to it.description, "inputSchema" to it.schema()) })
        "tools/call" -> {
            val name = params.path("name").asString("")
            val tool = tools.tools().firstOrNull { it.name == name } ?: throw McpError(INVALID_PARAMS, "There is no tool named $name.")
            val refusal = tools.refusal(session)
            // A refusal or a failing tool is a result the model reads, not a protocol error.
            val (text, failed) = if (refusal != null) refusal to true else try {
                // Arguments that are not an object are replaced by an empty object.
                tool.execute(params.path("arguments").takeIf { it.isObject } ?: Json.mapper.createObjectNode()) to false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "The tool failed: ${e.message ?: e.javaClass.simpleName}" to true
            }
            mapOf("content" to listOf(mapOf("type" to "text", "text" to text)), "isError" to failed)
        }
        "prompts/list" -> mapOf("prompts" to tools.prompts().map { mapOf("name" to it.name, "title" to it.title, "description" to it.description, "arguments" to it.arguments) })
        "prompts/get" -> {
            val name = params.path("name").asString("")
            val prompt = tools.prompts().firstOrNull { it.name == name } ?: throw McpError(INVALID_PARAMS, "There is no prompt named $name.")
            val given = params.path("arguments")
            // A required argument that is absent or blank stops the call before any text is built.
            prompt.arguments.firstOrNull { it.required && given.path(it.name).asString("").isBlank() }
                ?.let { throw McpError(INVALID_PARAMS, "The prompt $name needs the argument ${it.name}.") }
            // With the body "Review {{file|main.kt}}" and no file given, the result is "Review
            // main.kt"; {{x}} with nothing given becomes empty.
            val text = PLACEHOLDER.replace(prompt.body) { m ->
                given.path(m.groupValues[1]).asString("").ifBlank { m.groups[2]?.value ?: "" }
            }
            mapOf("description" to prompt.description, "messages" to listOf(mapOf("role" to "user", "content" to mapOf("type" to "text", "text" to text))))
        }
        else -> throw McpError(METHOD_NOT_FOUND, "There is no method $method.")
    }

    /**
     * The id is echoed as the JsonNode it arrived as, so string and numeric ids come back
     * unchanged.
     */
    private fun reply(id: JsonNode?, result: Any) = mapOf("jsonrpc" to "2.0", "id" to id, "result" to result)

    private fun error(id: JsonNode?, code: Int, message: String) = mapOf("jsonrpc" to "2.0", "id" to id, "error" to mapOf("code" to code, "message" to message))

    private class McpError(val code: Int, override val message: String) : RuntimeException(message)

    private companion object {
        const val VERSION = "2025-06-18"
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        // Group 1 is the argument name and group 2 the optional default after |, which cannot
        // contain }.
        val PLACEHOLDER = Regex("""\{\{\s*(\w+)\s*(?:\|([^}]*))?}}""")
    }
}
