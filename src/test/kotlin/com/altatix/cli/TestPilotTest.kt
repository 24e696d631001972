/*
 * Tests TestPilot against a small site served by the JDK HttpServer, with a page, an /items API, a
 * slow path and an OpenAPI document. served builds an App, opens a repository, points the model at
 * a local server and creates a project set up with the site and its API document. It hands the
 * project path to each test. The tests explore the API and the web app, keep use cases, save, run,
 * prove and write test cases, chat a test into a case, and install FFmpeg from a local releases
 * server.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay

class TestPilotTest {
    private val folder = repository("README.md" to "shop")
    private val data = Files.createTempDirectory("wtfcode-data")
    // The user's app: a page, its API and the API's document.
    private val doc = """{"openapi":"3.0.0","info":{"title":"S","version":"1"},"paths":{"/items":{"get":{"responses":{"200":{"description":"ok"}}}},"/slow":{"get":{"responses":{"200":{"description":"ok"}}}}}}"""
    /**
     * Port 0 picks a free port; the server starts while the instance is built and stop shuts it
     * down.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request to /slow waits 2 seconds before answering.
        createContext("/") { x ->
            if (x.requestURI.path == "/slow") Thread.sleep(2000)
            // Looks up the path: /openapi.json gives doc, /items gives "[]", and any other path,
            // /about included, gives the HTML page titled Shop.
            val body = mapOf("/openapi.json" to doc, "/items" to "[]")[x.requestURI.path] ?: "<title>Shop</title><a href=\"/about\">About</a>"
            // The length counts characters, which equals bytes here since every body is ASCII.
            x.sendResponseHeaders(200, body.length.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${site.address.port}"
    private val llm = llmStub()

    @AfterTest
    fun stop() {
        site.stop(0)
        llm.second.destroy()
    }

    private fun served(test: suspend HttpClient.(String) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        val client = createClient { install(WebSockets) }
        client.send("/api/open", """{"path":"$folder"}""")
        client.send("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:${llm.first}","model":"stub-echo"}""")
        // p is the new project's path, and every test's endpoints hang off it.
        val p = "/api/testpilot/projects/" + client.send("/api/testpilot/projects", """{"name":"shop"}""").tree()["id"].asString()
        client.send("$p/setup", """{"web":"$base","apiDocs":"$base/openapi.json"}""")
        client.test(p)
    }

    // A socket's frames until one says [done].
    private suspend fun HttpClient.until(path: String, done: String): String {
        var last = ""
        // Blocks reading frames until one contains done and returns that frame.
        webSocket(path) { while (done !in last) last = (incoming.receive() as Frame.Text).readText() }
        return last
    }

    @Test
    fun `a project reads its API docs, explores its API and keeps its use cases`() = served { p ->
        assertEquals("$base/openapi.json", read("$p/setup/api-docs")["served"][0].asString())
        assertEquals("/items", send("$p/setup/api-docs/check", """{"source":"$base/openapi.json"}""").tree()["endpoints"][0]["path"].asString())
        send("$p/explores/api", "{}")
        // The frame containing "done" carries the finished explore.
        val explore = Json.mapper.readTree(until("$p/explores/api/stream", "\"done\""))["explore"]
        assertEquals("confirmed", explore["useCases"][0]["verdict"].asString())
        // The recorded call's response is "[]", the /items body.
        assertEquals("[]", read("$p/explores/api/${explore["id"].asString()}/calls/${explore["calls"][0]["id"].asString()}")["response"].asString())
        assertEquals("api", read("$p/explores")[0]["runType"].asString())
        val proposed = send("$p/use-cases/chat", """{"message":"checkout"}""").tree()["proposed"]
        send("$p/use-cases/confirm", Json.write(mapOf("useCases" to listOf(proposed[0].asString()))))
        assertEquals(proposed[0], read("$p/use-cases")[0])
        // A target outside the configured site is refused with 403.
        assertEquals(403, send("$p/explores/api", """{"target":"http://example.com"}""").status.value)
        // A stopped explore ends stopped, not done.
        val stopped = "$p/explores/api/" + send("$p/explores/api").tree()["id"].asString()
        send("$p/explores/api/stop")
        // Polls every 200 ms until endedAt is set.
        while (read(stopped)["endedAt"].isNull) delay(200)
        assertEquals("stopped", read(stopped)["state"].asString())
    }

    @Test
    fun `a web explore walks the app and makes test cases of its use cases`() = served { p ->
        send("$p/use-cases/edit", """{"useCases":["Browse items"]}""")
        send("$p/explores/web")
        val scan = Json.mapper.readTree(until("$p/explores/web/stream", "\"done\""))["scan"]
        assertEquals("Shop", scan["steps"][0]["title"].asString())
        assertEquals(listOf("/", "/about", "/items", "/slow"), scan["steps"].values().map { it["url"].asString().removePrefix(base) })
        assertEquals("unwalked", scan["coverage"]["useCases"][0]["state"].asString())
        // The first step's screenshot is served as 0.jpg.
        assertEquals(200, get("$p/explores/web/${scan["id"].asString()}/screens/0.jpg").status.value)
        assertTrue(send("$p/generate", "{}").tree()["cases"].size() > 0)
        assertTrue("$base/about" in read("$p/cases")[0]["spec"].asString())
    }

    @Test
    fun `a test case is saved, run, proved and written into the folder`() = served { p ->
        val case = send("$p/cases", """{"name":"Home page","origin":"$base","spec":"test('home', async ({ page }) => { await page.goto('/'); });"}""").tree()
        val id = case["id"].asString()
        send("$p/cases/$id/run")
        // The live runs socket sends a frame listing runs once a run exists.
        assertTrue("\"runs\"" in until("/api/testpilot/runs/live", "runs"))
        send("$p/cases/$id/prove")
        // Polls until no run of the case is still open, then expects two, both passed.
        while (read("$p/cases/$id/runs").any { it["endedAt"].isNull }) delay(200)
        assertEquals(listOf("passed", "passed"), read("$p/cases/$id/runs").values().map { it["state"].asString() })
        assertTrue(read("$p/cases/$id")["proved"].asBoolean())
        // write answers a path relative to the folder, where the spec has been written.
        assertTrue(Files.readString(folder.resolve(send("$p/cases/$id/write").tree()["path"].asString())).contains("page.goto('/')"))
    }

    @Test
    fun `a test chat writes a test, shows the app and keeps the test as a case`() = served { p ->
        val chat = send("$p/chats", """{"message":"open the home page"}""").tree()
        val c = "/api/testpilot/chats/${chat["id"].asString()}"
        // The reply follows the user's message at index 1, with role assistant.
        assertEquals("assistant", chat["messages"][1]["role"].asString())
        // The screen socket first sends text naming the site, then a binary frame.
        webSocket("$c/screen") {
            assertTrue(base in (incoming.receive() as Frame.Text).readText())
            assertTrue(incoming.receive() is Frame.Binary)
        }
        // Confirming keeps the chat's test as a case and answers the case's id as a string.
        assertTrue(send("$c/confirm", """{"name":"home"}""").tree()["case"].isString)
        assertEquals(true, send("$c/close").tree()["closed"].asBoolean())
    }

    @Test
    fun `FFmpeg is installed from its download host`() = served {
        // The releases server takes the port from the end of WTFCODE_RELEASES and is killed in
        // finally even when the assertion fails.
        val host = started("stubs/releases.py", "--port", System.getenv("WTFCODE_RELEASES").substringAfterLast(':'))
        try {
            // The installed binary lies under the App's data directory.
            assertTrue(send("/api/demo/ffmpeg/install").tree()["path"].asString().startsWith(data.toString()))
        } finally {
            host.destroy()
        }
    }
}
