/*
 * Drives the demo, Chrome-flow, video-demo, speech and mobile-flow HTTP routes of App end to end
 * inside Ktor's testApplication, with real local processes behind them. Every test instance builds
 * its own data directory, a one-page local site, a repository folder whose files name that site,
 * an App with a local-build license gate and an LLM stub. served installs the app, opens the
 * folder through /api/open and only then runs the test body, so every route already sees the
 * folder; stop tears the runner, stub and site down after each test.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode

class DemoTest {
    private val data = Files.createTempDirectory("wtfcode-demo")
    /**
     * Binding port 0 lets the OS choose a free port. Every path gets the same page, and a response
     * length of 0 makes HttpServer send the body chunked. The "Items" heading is what
     * flows/home.yaml asserts visible.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<title>Shop</title><h1>Items</h1>".toByteArray()) } }
        start()
    }
    private val page = "http://127.0.0.1:${site.address.port}/"
    /**
     * The ServerSocket is closed at once, so nothing listens on this port until the dev script in
     * web/package.json starts a server there; the app-start test expects this port back in its
     * URL.
     */
    private val free = ServerSocket(0).use { it.localPort }
    /**
     * server.js is the only file that mentions /api/items, which the suggestions test expects as
     * the first candidate.
     */
    private val folder = repository(
        "server.js" to "app.get('/api/items', list)\n// ${page}\n",
        // The app prints another address, then listens quietly; make serve is not the app of :$free.
        "web/package.json" to """{"name":"web","scripts":{"dev":"echo $page; sleep 2; python3 -m http.server $free >/dev/null 2>&1"}}""",
        "web/Makefile" to "serve:\n\techo $page; sleep 30\n",
        "flows/home.yaml" to "url: $page\n---\n- launchApp\n- assertVisible: Items\n",
    )
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    /**
     * The pair's first value is the stub's port in the AI settings, and its second is destroyed in
     * stop.
     */
    private val llm = llmStub()

    @AfterTest
    fun stop() {
        app.runner.close(force = true, timeoutMillis = 5_000)
        llm.second.destroy()
        site.stop(0)
    }

    /**
     * The client needs the WebSockets plugin for the live-screen test, and the folder must be open
     * before any demo route is called.
     */
    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        val client = createClient { install(WebSockets) }
        client.send("/api/open", Json.write(mapOf("path" to "$folder")))
        test(client)
    }

    private suspend fun HttpClient.postJson(path: String, body: Any): HttpResponse = send(path, Json.write(body))

    /**
     * With no body this is a GET through read. Any body, even emptyMap, makes it a POST of that
     * JSON, which is how the tests POST "{}" to actions such as fit and mp4.
     */
    private suspend fun HttpClient.json(path: String, body: Any? = null): JsonNode = if (body == null) read(path) else postJson(path, body).tree()

    /**
     * Has ffmpeg encode a 2-second 320x240 lavfi test pattern with libvpx. -y lets it overwrite
     * the empty temp file just created, inheritIO sends its errors to the test output, and waitFor
     * blocks until it exits.
     */
    private fun webm(): ByteArray {
        val file = Files.createTempFile(data, "take", ".webm")
        ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:duration=2", "-c:v", "libvpx", "$file").inheritIO().start().waitFor()
        return Files.readAllBytes(file)
    }

    @Test
    fun `a demo is recorded against the local app, edited and exported as mp4`() = served { client ->
        assertTrue(client.json("/api/demo/ffmpeg")["installed"].asBoolean())
        // The reply nests candidates twice: kept.candidates holds its own candidates array.
        val kept = client.json("/api/demo/suggestions")["kept"]["candidates"]
        assertEquals("/api/items", kept["candidates"][0]["path"].asString())
        val script = mapOf("title" to "Tour", "origin" to page, "scenes" to listOf(mapOf("title" to "Home", "narration" to "The shop", "steps" to listOf(mapOf("action" to "goto", "url" to "/")))))
        val id = client.json("/api/demo/record", mapOf("script" to script))["id"].asString()
        // Polls every 300 ms while the newest job still reads "recording"; after 60 s withTimeout
        // throws and the test fails.
        withTimeout(60_000) { while (client.json("/api/demo/jobs")[0]["state"].asString() == "recording") delay(300) }
        assertEquals("recorded", client.json("/api/demo/jobs")[0]["state"].asString())
        assertEquals(200, client.get("/api/demo/jobs/$id/frames/0").status.value)
        assertEquals(1.0, client.json("/api/demo/jobs/$id/scenes/0", mapOf("seconds" to 1.0))["seconds"][0].asDouble())
        // Compared as raw JSON text, so the file names must come back in the order the formats
        // were asked.
        assertEquals("[\"demo.mp4\",\"demo.srt\"]", client.json("/api/demo/jobs/$id/export", mapOf("formats" to listOf("mp4", "srt")))["files"].toString())
        // An mp4 file carries "ftyp" at bytes 4 to 7, which copyOfRange(4, 8) reads.
        assertTrue(client.get("/api/demo/jobs/$id/files/demo.mp4").bodyAsBytes().copyOfRange(4, 8).decodeToString() == "ftyp")
        assertEquals(1, client.json("/api/demo/library").size())
        assertEquals(404, client.get("/api/demo/jobs/$id/files/x.mp4").status.value)
        assertEquals(400, client.postJson("/api/demo/record", mapOf("script" to mapOf("origin" to page))).status.value)
        client.postJson("/api/demo/jobs/$id/cancel", emptyMap<String, Any>())
        client.request("/api/demo/jobs/$id") { method = HttpMethod.Delete }
        assertEquals(0, client.json("/api/demo/jobs").size())
    }

    @Test
    fun `needs are checked and started, the app is found up`() = served { client ->
        val need = mapOf("name" to "api", "command" to listOf("-c", "sleep 30"), "ready" to page)
        assertTrue(client.json("/api/demo/needs", listOf(need))[0]["ready"].asBoolean())
        assertTrue(client.json("/api/demo/needs/start", need)["ready"].asBoolean())
        assertTrue(client.json("/api/demo/app", mapOf("origin" to page))["up"].asBoolean())
        val origin = "http://127.0.0.1:$free"
        // The returned URL must start with the origin of the free port, which only the web dev
        // script binds. An origin with no port gets 502.
        assertTrue(client.json("/api/demo/app/start", mapOf("origin" to origin))["url"].asString().startsWith(origin))
        assertEquals(502, client.postJson("/api/demo/app/start", mapOf("origin" to "http://127.0.0.1")).status.value)
    }

    @Test
    fun `the demo screen shows a local app and refuses any other`() = served { client ->
        client.webSocket("/api/demo/live/screen?url=$page") { withTimeout(30_000) { while (incoming.receive() !is Frame.Binary) Unit } }
        // For a remote address, the first receive must be either the end of the channel or a Close
        // frame.
        client.webSocket("/api/demo/live/screen?url=https://example.com/") { assertTrue(incoming.receiveCatching().getOrNull().let { it == null || it is Frame.Close }) }
    }

    @Test
    fun `a Chrome flow is kept and served, becomes a demo, and takes a narrated demo to an mp4`() = served { client ->
        client.postJson("/api/ai/settings", mapOf("provider" to "ollama", "endpoint" to "http://127.0.0.1:${llm.first}", "model" to "stub-echo"))
        assertTrue("goto" in client.postJson("/api/chat", mapOf("message" to "TOOL demo_actions {}")).bodyAsText())
        assertEquals(folder.fileName.toString(), client.json("/api/chrome/hello")["folder"].asString())
        val video = Json.mapper.readTree(client.post("/api/chrome/videos") { setBody(webm()) }.bodyAsText())["video"].asString()
        val v = "/api/video-demos"
        val demo = client.json(v, mapOf("title" to "Shop tour", "script" to "Open the shop.\n\nSee the items."))["id"].asString()
        assertTrue(client.json("$v/$demo/script", mapOf("note" to "shorter"))["scenes"][0].asString().contains("shorter"))
        client.postJson("$v/$demo/arm", emptyMap<String, Any>())
        assertEquals(demo, client.json("/api/chrome/script")["id"].asString())
        // Three arbitrary bytes, base64-encoded as the flow's single shot; the shot route later
        // returns exactly these 3 bytes.
        val shot = Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1))
        val flow = mapOf("title" to "Browse", "url" to page, "steps" to listOf(mapOf("action" to "goto", "url" to "/")), "shots" to listOf(shot), "video" to video, "demo" to demo)
        val id = client.json("/api/chrome/flows", flow)["id"].asString()
        assertEquals(id, client.json("/api/chrome/flows")[0]["id"].asString())
        // options is a JSON string, not a list; the note "tour" is read back from the kept
        // suggestions.
        client.postJson("/api/chat", mapOf("message" to "TOOL demo_keep_suggestions " + Json.write(mapOf("options" to "[{}]", "note" to "tour"))))
        assertEquals("tour", client.json("/api/demo/suggestions")["kept"]["note"].asString())
        assertEquals(206, client.get("/api/chrome/flows/$id/video") { header("Range", "bytes=0-9") }.status.value)
        assertEquals(3, client.get("/api/chrome/flows/$id/shots/0").bodyAsBytes().size)
        assertEquals("taken", client.json("$v/$demo")["state"].asString())
        assertTrue(client.json("/api/chrome/flows/$id/demo", emptyMap<String, Any>())["id"].isString)
        assertEquals(0, client.json("$v/$demo/fit", emptyMap<String, Any>())["atMs"][0].asLong())
        assertTrue(client.json("$v/$demo/say-at", mapOf("voice" to "en"))["heard"][0].isString)
        assertEquals("demo.mp4", client.json("$v/$demo/mp4", emptyMap<String, Any>())["files"][0].asString())
        assertTrue("video.mp4" in client.get("$v/$demo/page/index.html").bodyAsText())
        assertEquals(206, client.get("$v/$demo/page/video.webm") { header("Range", "bytes=0-9") }.status.value)
        assertEquals("RIFF", client.get("$v/$demo/page/audio/0.wav").bodyAsBytes().copyOfRange(0, 4).decodeToString())
        assertEquals(200, client.get("$v/$demo/thumbnail.jpg").status.value)
        // The zip name comes from the title "Shop tour", with the space turned into a hyphen.
        assertTrue("Shop-tour.zip" in client.get("$v/$demo/download").headers["Content-Disposition"].orEmpty())
        assertEquals(200, client.get("$v/$demo/files/demo.mp4").status.value)
        client.request("/api/chrome/flows/$id") { method = HttpMethod.Delete }
        assertEquals(404, client.get("/api/chrome/flows/$id").status.value)
        assertEquals(400, client.postJson(v, mapOf("title" to "")).status.value)
    }

    @Test
    fun `voices are listed, speech comes back as WAV, a mobile flow runs through Maestro`() = served { client ->
        assertTrue(client.json("/api/speech/voices").any { it["id"].asString() == "en-gb" })
        assertEquals("RIFF", client.postJson("/api/speech/say", mapOf("voice" to "en", "text" to "Hello")).bodyAsBytes().copyOfRange(0, 4).decodeToString())
        assertEquals(400, client.postJson("/api/speech/say", mapOf("voice" to "en", "text" to " ")).status.value)
        assertTrue(client.json("/api/mobilepilot/runs", mapOf("flow" to "flows/home.yaml"))["id"].isString)
        // flows/home.yaml is found in the opened folder, while ../x.yaml gets 404.
        assertEquals(404, client.postJson("/api/mobilepilot/runs", mapOf("flow" to "../x.yaml")).status.value)
    }
}
