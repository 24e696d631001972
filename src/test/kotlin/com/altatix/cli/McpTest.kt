/*
 * Drives the MCP endpoint at /api/mcp in process through Ktor's test host, as an MCP client would.
 * `rpc` posts one JSON-RPC 2.0 request, adding the session header when it has one, and `call`
 * parses the reply. The test's order matters. `initialize` hands out the session id that every
 * later call carries. Tool calls are refused until /api/open names a folder. Deleting the session
 * makes that id unknown to every later request.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class McpTest {
    private val data = Files.createTempDirectory("wtfcode-mcp")
    /**
     * The work folder holds one Python file defining `checkout`, which both tool calls below must
     * find.
     */
    private val folder = Files.createTempDirectory("wtfcode-mcp-work").also { Files.writeString(it.resolve("shop.py"), "def checkout(total):\n    return total\n") }

    /**
     * Every request uses JSON-RPC id 1. `folder` goes into the query string and is empty unless a
     * call names another folder.
     */
    private suspend fun HttpClient.rpc(session: String?, method: String, params: Any = emptyMap<String, Any>(), folder: String = "") =
        post("/api/mcp?folder=$folder") {
            session?.let { header("Mcp-Session-Id", it) }
            setBody(Json.write(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params)))
        }

    private suspend fun HttpClient.call(session: String, method: String, params: Any = emptyMap<String, Any>(), folder: String = "") =
        Json.mapper.readTree(rpc(session, method, params, folder).bodyAsText())

    @Test
    fun `a client session lists and calls a tool and fills a prompt`() = testApplication {
        // The local-build license gate lets the tools run without a license key.
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        val started = client.rpc(null, "initialize", mapOf("protocolVersion" to "2025-06-18"))
        // `!!` fails the test at once if `initialize` returns no Mcp-Session-Id header.
        val session = started.headers["Mcp-Session-Id"]!!
        assertTrue("No folder is open" in Json.mapper.readTree(started.bodyAsText())["result"]["instructions"].asString())
        // Before a folder is open, a tool call still returns a normal result, with `isError` set,
        // rather than a JSON-RPC error.
        val refused = client.call(session, "tools/call", mapOf("name" to "find_symbol", "arguments" to mapOf("name" to "checkout")))
        assertTrue(refused["result"]["isError"].asBoolean())
        client.post("/api/open") { setBody(Json.write(mapOf("path" to "$folder"))) }
        val tools = client.call(session, "tools/list")["result"]["tools"]
        assertTrue(tools.any { it["name"].asString() == "find_symbol" && it["inputSchema"]["type"].asString() == "object" })
        val found = client.call(session, "tools/call", mapOf("name" to "find_symbol", "arguments" to mapOf("name" to "checkout")))
        assertTrue("shop.py" in found["result"]["content"][0]["text"].asString())
        val impact = client.call(session, "tools/call", mapOf("name" to "describe_impact", "arguments" to mapOf("symbol_id" to "checkout")))
        assertTrue("shop.py" in impact["result"]["content"][0]["text"].asString())
        // A request whose folder query names a folder other than the open one is answered with
        // text saying it is not that folder.
        val elsewhere = client.call(session, "tools/call", mapOf("name" to "find_symbol", "arguments" to mapOf("name" to "x")), folder = "/elsewhere")
        assertTrue("not /elsewhere" in elsewhere["result"]["content"][0]["text"].asString())
        val prompt = client.call(session, "prompts/get", mapOf("name" to "explain_my_change"))
        assertTrue("Explain the change you just made for" in prompt["result"]["messages"][0]["content"]["text"].asString())
        // Asking for `before_you_edit` here yields JSON-RPC error -32602, the protocol's
        // invalid-params code, while `explain_my_change` is filled in.
        val missing = client.call(session, "prompts/get", mapOf("name" to "before_you_edit"))
        assertEquals(-32602, missing["error"]["code"].asInt())
        // GET is answered 405. DELETE ends the session with 204. After that, both a request and a
        // second DELETE with the same id get 404.
        assertEquals(405, client.get("/api/mcp").status.value)
        assertEquals(204, client.delete("/api/mcp") { header("Mcp-Session-Id", session) }.status.value)
        assertEquals(404, client.rpc(session, "ping").status.value)
        assertEquals(404, client.delete("/api/mcp") { header("Mcp-Session-Id", session) }.status.value)
    }
}
