/*
 * Drives the supercanvas and scene HTTP routes end to end against a server started with a model
 * stub and a one-file Python repository. Each test goes through served, which passes a new
 * temporary data directory, the repository, the first element of the stub pair and the test body
 * to servedWithStubs. Board chats are followed over a live WebSocket. Pages, boards, assets and
 * scenes are checked through plain requests and through event streams whose bodies are searched
 * for event names.
 */
package com.altatix.cli

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.statement.readRawBytes
import io.ktor.http.contentType
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class BoardsTest {
    /**
     * A pair from llmStub whose second element is destroyed after every test, so each test
     * instance starts and stops its own stub.
     */
    private val llm = llmStub()
    private val folder = repository("shop/cart.py" to "def total(cart):\n    return sum(cart)\n")

    @AfterTest
    fun stop() = llm.second.destroy()

    /**
     * Each call creates a new temporary directory, so tests never share stored chats, pages or
     * boards.
     */
    private fun served(test: suspend (io.ktor.client.HttpClient) -> Unit) =
        servedWithStubs(Files.createTempDirectory("wtfcode-boards"), folder, 1, llm.first, test)

    @Test
    fun `a board chat writes a page checked in a browser and a scene, seen live`() = served { client ->
        val id = client.send("/api/supercanvas/chats").tree()["id"].asString()
        // Prompts in this file carry a TOOL line naming a tool and its JSON arguments, and the
        // assertions expect that tool's result to show up in the chat.
        val script = """{"title":"Cart","actors":[{"id":"a","name":"total"}],"beats":[{"from":"a","say":"sums"}]}"""
        client.webSocket("/api/supercanvas/chats/$id/live") {
            // Posts one run, then reads live frames until the chat is no longer running and holds
            // at least n messages, and returns message n. Because n counts every message, the
            // second turn asks for the fourth. The socket is opened before the first run so no
            // frame is missed.
            suspend fun turn(run: Map<String, Any>, n: Int): JsonNode {
                client.send("/api/supercanvas/chats/$id/run", Json.write(run))
                var chat = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["chat"]
                // One frame is not enough, because a frame may arrive while the model is still
                // working or before the reply is added.
                while (chat["running"].asBoolean() || chat["messages"].size() < n) chat = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["chat"]
                return chat["messages"][n - 1]
            }
            val page = turn(mapOf("text" to "Total\nTOOL write_page {\"html\":\"<h1>Total</h1>\"}"), 2)["page"]
            assertEquals("<h1>Total</h1>", page["html"].asString())
            // A positive seenHeight shows the page was measured after rendering, not merely
            // stored.
            assertTrue(page["seenHeight"].asInt() > 0, page.toString())
            // With scene set to true, this is a scene turn. The script goes in as a JSON string
            // inside the arguments, yet comes back as an object whose title can be read.
            val story = turn(mapOf("text" to "Tell it\nTOOL write_script ${Json.write(mapOf("script" to script))}", "scene" to true), 4)["story"]
            assertEquals("Cart", story["script"]["title"].asString())
        }
        // A live socket for an unknown chat id still opens and sends one text frame containing
        // gone.
        client.webSocket("/api/supercanvas/chats/none/live") { assertTrue("gone" in (incoming.receive() as Frame.Text).readText()) }
    }

    @Test
    fun `a page is changed by the model and undone`() = served { client ->
        val put = client.put("/api/supercanvas/pages/p1") { contentType(ContentType.Application.Json); setBody("""{"title":"total","root":"$folder","html":"<p>old</p>"}""") }
        assertEquals(1, put.tree()["version"].asInt())
        // The id decodes to a path that climbs out of the pages store, so it is rejected with 400.
        assertEquals(400, client.put("/api/supercanvas/pages/..%2Fevil") { contentType(ContentType.Application.Json); setBody("{}") }.status.value)
        // The change comes back as a server-sent event stream, and its body must name the page
        // event, the request text and the page title.
        val events = client.send("/api/supercanvas/pages/p1/change", """{"ask":"Shorter please"}""").bodyAsText()
        assertTrue("event: page" in events && "Shorter please" in events && "total" in events, events)
        // The model's change raises the stored version to 2, and undoing to version 1 returns the
        // old html.
        assertEquals(2, client.read("/api/supercanvas/pages/p1")["version"].asInt())
        assertEquals("<p>old</p>", client.send("/api/supercanvas/pages/p1/undo", """{"version":1}""").tree()["html"].asString())
    }

    @Test
    fun `boards are drawn, streamed, stored with assets and made scenes`() = served { client ->
        assertEquals(1, client.send("/api/supercanvas", """{"prompt":"Cart -> Pay"}""").tree()["document"]["edges"].size())
        assertTrue("event: done" in client.send("/api/supercanvas/stream", """{"prompt":"Cart"}""").bodyAsText())
        val board = client.send("/api/supercanvas/boards", """{"template":"flow"}""").tree()
        val id = board["id"].asString()
        // The asset is posted as base64, and the reply gives a URL. The server then serves that
        // URL with the given media type, and the body must decode to the bytes 0, 1, 2.
        val asset = client.send("/api/supercanvas/boards/$id/assets", """{"mediaType":"image/png","data":"AAEC"}""").tree()["url"].asString()
        val got = client.get(asset)
        assertEquals(listOf<Byte>(0, 1, 2), got.readRawBytes().toList())
        assertEquals("image/png", got.contentType().toString())
        // The scene is made from the board's document, not its id, and has one beat in the map
        // view.
        val scene = client.send("/api/scene/board", Json.write(mapOf("document" to board["document"]))).tree()
        assertEquals(1 to "map", scene["beats"].size() to scene["view"].asString())
        // After deletion the board's URL answers 404.
        client.delete("/api/supercanvas/boards/$id")
        assertEquals(404, client.get("/api/supercanvas/boards/$id").status.value)
    }

    @Test
    fun `scene routes and the director's stream`() = served { client ->
        for (p in listOf("tour", "history", "services", "impact?symbol=total")) assertEquals(200, client.get("/api/scene/$p").status.value, p)
        val script = """{"title":"Cart","actors":[{"id":"a","name":"total","file":"shop/cart.py"}],"beats":[{"from":"a","say":"sums"}]}"""
        // The goal carries a write_script TOOL line whose actor names a file in the repository.
        // The stream must report draft, cast, toolResult and done events, plus a kept field
        // holding a string.
        val events = client.send("/api/scene/direct/stream", Json.write(mapOf("goal" to "Cart\nTOOL write_script ${Json.write(mapOf("script" to script))}"))).bodyAsText()
        assertTrue(listOf("draft", "cast", "toolResult", "done").all { "event: $it" in events } && "\"kept\":\"" in events, events)
    }
}
