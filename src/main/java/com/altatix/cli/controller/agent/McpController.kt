package com.altatix.cli.controller.agent

import com.altatix.http.header
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.text
import com.altatix.mcp.McpServer

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.core.readText

/*
 * Streamable HTTP transport for MCP.
 *   POST /api/mcp    one JSON-RPC message in, a JSON result out
 *   DELETE /api/mcp  end the session named by Mcp-Session-Id
 *   GET /api/mcp     405: POST is this server's only delivery mode
 * The one per-request extra is `?folder=`, passed on to the server;
 * a blank value is passed as none.
 */
class McpController(private val server: McpServer) {

    /** Registers onto the caller's routing tree. */
    fun register(routes: Route) {
        routes.post(PATH) {
            // An unparseable Content-Type is answered as a bad request; a body
            // with no charset is read as UTF-8.
            val declared = call.request.headers[HttpHeaders.ContentType]
            val charset =
                try {
                    call.request.contentCharset() ?: Charsets.UTF_8
                } catch (e: BadContentTypeFormatException) {
                    throw BadRequestException("Illegal Content-Type format: $declared", e)
                }
            // The whole body is buffered before decoding, so the charset applies to the complete
            // text.
            val raw = call.receive<ByteReadChannel>().readBuffer().readText(charset)
            val session = call.header(SESSION)
            val folder =
                call
                    .query("folder")
                    .takeIf { it.isNotBlank() }
            val response = server.handle(raw, session, folder)
            // Headers must be set before respond or call.json sends the response, so the session
            // id is attached first; a null session adds no header.
            response.session?.let { call.response.header(SESSION, it) }
            when (val body = response.body) {
                // A response without a body is acknowledged with 202 and an empty reply, whatever
                // status the server set.
                null -> call.respond(HttpStatusCode.Accepted)
                else -> call.json(body, response.status)
            }
        }
        routes.get(PATH) {
            // HTTP expects a 405 to carry Allow, listing the methods this path accepts.
            call.response.header("Allow", "POST, DELETE")
            call.text(
                405,
                "This server sends nothing unprompted: POST JSON-RPC messages here."
            )
        }
        routes.delete(PATH) {
            // A missing header and a session the server does not end both answer 404; only a
            // successful end gives 204.
            val ended = call.header(SESSION)?.let { server.end(it) } ?: false
            call.respond(if (ended) HttpStatusCode.NoContent else HttpStatusCode.NotFound)
        }
    }

    companion object {
        const val PATH = "/api/mcp"
        const val SESSION = "Mcp-Session-Id"
    }
}
