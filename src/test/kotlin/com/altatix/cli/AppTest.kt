/*
 * Tests the program's own routes through Ktor test applications: the loopback listener, the
 * licence gate, preferences, caches, memory, notifications, the event websocket, child processes,
 * opening web addresses, the static UI, and how feature refusals become HTTP answers. Each test
 * builds an App over a temp data folder, and localBuild decides whether the licence gate lets
 * requests through.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.notification.Work
import com.altatix.workspace.WorkspaceException
import com.altatix.ai.AiFailure
import com.altatix.cli.controller.app.BrowserController
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.application.install
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class AppTest {
    private val data: Path = Files.createTempDirectory("wtfcode-test")

    /** The program as it joins itself, behind a licence gate of the test's own. */
    private fun app(localBuild: Boolean = true) = App(data, 8767, license = LicenseGate(data, localBuild = localBuild))

    /**
     * The client has the WebSockets plugin so the live routes can be opened.
     */
    private fun served(app: App = app(), test: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        test(createClient { install(WebSockets) })
    }

    private suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: String) =
        post(path) { contentType(ContentType.Application.Json); setBody(body) }

    @Test
    fun `the app listens on loopback and refuses a taken port`() {
        val port = ServerSocket(0).use { it.localPort }
        // start binds a real port, unlike the test application, so the route is reached over plain
        // HTTP on 127.0.0.1.
        App(data, port, license = LicenseGate(data, localBuild = true)).start(null)
        val answer = URI("http://127.0.0.1:$port/api/license/status").toURL().readText()
        assertTrue(Json.mapper.readTree(answer)["valid"].asBoolean())
        // The first App still holds the port, so binding it again throws.
        assertFailsWith<BindException> { App(data, port, license = LicenseGate(data, localBuild = true)).start(null) }
    }

    @Test
    fun `the licence stays in force without a key`() = served(app(localBuild = false)) { client ->
        val status = client.get("/api/license/status").tree()
        assertTrue(status["enforced"].asBoolean())
        assertFalse(status["valid"].asBoolean())
        // With the gate enforced and no key, ordinary routes answer 402.
        assertEquals(402, client.get("/api/preferences").status.value)
        assertEquals(400, client.postJson("/api/license/login", "{}").status.value)
        assertEquals(400, client.postJson("/api/license/complete", """{"code":"x","challenge":"y"}""").status.value)
        // The live socket sends the licence status as its first frame.
        client.webSocket("/api/license/live") {
            val sent = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())
            assertEquals("license", sent["type"].asString())
            assertFalse(sent["status"]["valid"].asBoolean())
        }
    }

    @Test
    fun `licence routes answer behind a local gate`() = served { client ->
        assertTrue(client.get("/api/license/status").tree()["valid"].asBoolean())
        val sharing = client.get("/api/license/usage-sharing").tree()
        assertFalse(sharing["available"].asBoolean())
        // While sharing is not available, both a string and a boolean are refused with 400.
        assertEquals(400, client.postJson("/api/license/usage-sharing", """{"enabled":"true"}""").status.value)
        assertEquals(400, client.postJson("/api/license/usage-sharing", """{"enabled":true}""").status.value)
        assertEquals("true", client.postJson("/api/license/feature-click", """{"feature":"map"}""").bodyAsText())
        // Only known feature names are taken; an unknown one gets 400.
        assertEquals(400, client.postJson("/api/license/feature-click", """{"feature":"nothing"}""").status.value)
        assertEquals(404, client.get("/api/license/picture").status.value)
    }

    @Test
    fun `preferences are kept as a JSON object`() = served { client ->
        assertEquals("{}", client.get("/api/preferences").bodyAsText())
        // Only a JSON object is kept: an array, a body of about 33 000 characters and broken JSON
        // get 400, 413 and 400.
        assertEquals(400, client.postJson("/api/preferences", "[1]").status.value)
        assertEquals(413, client.postJson("/api/preferences", """{"a":"${"x".repeat(33_000)}"}""").status.value)
        assertEquals(400, client.postJson("/api/preferences", "{").status.value)
        client.postJson("/api/preferences", """{"theme":"dark"}""")
        assertEquals("dark", client.get("/api/preferences").tree()["theme"].asString())
        // Saving writes preferences.json in the data folder.
        assertTrue(Files.exists(data.resolve("preferences.json")))
        assertEquals(data.toString(), client.get("/api/app").tree()["dataDir"].asString())
    }

    @Test
    fun `caches are listed and cleared`() = served { client ->
        Files.createDirectories(data.resolve("cache.db.spaces/git-commits")).resolve("kept").toFile().writeText("12345")
        val caches = client.get("/api/caches").tree()
        assertEquals(data.resolve("cache.db").toString(), caches["filePath"].asString())
        assertEquals(5, caches["fileBytes"].asInt())
        // An empty name is still answered 200.
        assertEquals(200, client.post("/api/caches/clear?name=").status.value)
    }

    @Test
    fun `memory is watched and collected`() = served { client ->
        assertTrue(client.post("/api/system/memory/gc").tree()["heapUsed"].asLong() > 0)
        client.webSocket("/api/system/memory/watch") {
            val sent = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())
            assertEquals("memory", sent["type"].asString())
            assertTrue(sent["memory"]["heapMax"].asLong() > 0)
        }
    }

    @Test
    fun `notifications are listed, read and cleared`() {
        val app = app()
        served(app) { client ->
            app.notifications.begin(Work("fetch", "Fetch")).done("3 commits.")
            app.notifications.begin(Work("push", "Push")).failed("Rejected.")
            // limit=1 keeps only the newest, the push that failed after the fetch finished.
            val inbox = client.get("/api/notifications?limit=1").tree()
            assertEquals(1, inbox.size())
            assertEquals("failed", inbox[0]["state"].asString())
            val id = inbox[0]["id"].asString()
            val read = client.postJson("/api/notifications/read", """{"ids":["$id"]}""").tree()
            assertTrue(read.values().first { it["id"].asString() == id }["read"].asBoolean())
            // Clearing answers with the list that is left, which is empty.
            assertEquals(0, client.post("/api/notifications/clear").tree().size())
        }
    }

    @Test
    fun `the event stream opens at the change position and forwards runs, notifications and file changes`() {
        val app = app()
        val folder = repository("a.txt" to "one")
        served(app) { client ->
            client.postJson("/api/open", """{"path":"$folder"}""")
            client.webSocket("/api/events?after=99") {
                val sent = mutableListOf<JsonNode>()
                // until reads frames into sent until any frame so far, not only a new one, passes
                // the check, so a later wait on the same type needs a check that the earlier frame
                // fails.
                suspend fun until(type: String, test: (JsonNode) -> Boolean) {
                    while (sent.none { it["type"].asString() == type && test(it) }) sent.add(Json.mapper.readTree((incoming.receive() as Frame.Text).readText()))
                }
                until("changes") { true }
                // A cursor past the feed's position starts at it, with reset.
                assertTrue(sent.last()["reset"].asBoolean())
                assertEquals(0, sent.last()["seq"].asInt())
                val config = client.postJson("/api/runner/configurations", """{"name":"hi","launch":{"mode":"shell","command":"echo hi"}}""").tree()["id"].asString()
                client.postJson("/api/runner/configurations/$config/start", "{}")
                // Starting the saved configuration produces a runs frame with at least one run.
                until("runs") { it["runs"].size() > 0 }
                app.notifications.begin(Work("fetch", "Fetch")).done("3 commits.")
                until("notification") { it["notification"]["state"].asString() == "done" }
                Files.writeString(folder.resolve("a.txt"), "two")
                // refresh is called directly, so the change is published without waiting for the
                // file watch.
                app.workspace.refresh(listOf("a.txt"))
                // The first changes frame was empty, so only a nonempty one marks this refresh.
                until("changes") { it["changes"].size() > 0 }
                assertEquals("a.txt", sent.last()["changes"][0]["path"].asString())
            }
        }
    }

    @Test
    fun `processes the app started are listed`() = served { client ->
        val child = ProcessBuilder("sleep", "30").start()
        try {
            // The JVM running the test is the app's process, so the sleep it started is its child
            // and is listed.
            val listed = client.get("/api/processes").tree()["processes"].values().map { it["pid"].asLong() }
            assertTrue(child.pid() in listed)
        } finally {
            // destroy in finally stops the sleep even when the check fails.
            child.destroy()
        }
    }

    @Test
    fun `only web addresses are opened in the browser`() = served { client ->
        assertEquals(400, client.postJson("/api/browser/open", """{"url":"file:///etc/passwd"}""").status.value)
        assertEquals(400, client.postJson("/api/browser/open", """{"url":"https://user@example.com"}""").status.value)
    }

    @Test
    fun `the system opener's answer decides`() = testApplication {
        val opened = mutableListOf<URI>()
        application {
            app().install(this)
            routing {
                // Each prefix mounts a controller with its own opener, so success and failure can
                // be tried side by side with the full app.
                route("/opening") { BrowserController { opened += it }.register(this) }
                route("/refusing") { BrowserController { throw IOException("no opener") }.register(this) }
            }
        }
        assertEquals(200, client.postJson("/opening/api/browser/open", """{"url":"https://example.com/a"}""").status.value)
        assertEquals(listOf(URI("https://example.com/a")), opened)
        // An IOException from the opener becomes a 502.
        assertEquals(502, client.postJson("/refusing/api/browser/open", """{"url":"https://example.com"}""").status.value)
    }

    @Test
    fun `the web UI is served from the classpath`() = served { client ->
        val script = client.get("/app.js")
        assertEquals(200, script.status.value)
        assertEquals("text/javascript", script.headers["Content-Type"])
        val index = client.get("/")
        // No built index page is on the test classpath, so the root path answers 404 with a hint.
        assertEquals(404, index.status.value)
        assertTrue(index.bodyAsText().startsWith("The UI is not built"))
        // An encoded ../ must not reach outside the served files.
        assertEquals(404, client.get("/..%2Fsecret").status.value)
    }

    @Test
    fun `feature refusals carry their code and status`() = testApplication {
        // Only StatusPages with domainRefusals is installed here, so the refusals are mapped
        // without the rest of the app.
        install(StatusPages) { domainRefusals() }
        routing {
            get("/plain") { throw WorkspaceException(409, "Busy") }
            get("/coded") { throw WorkspaceException(404, "Gone", "NO_FILE") }
            get("/ai") { throw AiFailure("AI_RATE_LIMITED", "Slow down") }
        }
        // The plain refusal's body is its message alone.
        assertEquals("Busy", client.get("/plain").bodyAsText())
        val coded = client.get("/coded")
        assertEquals(404, coded.status.value)
        // With a code, the body is JSON carrying that code alongside the status.
        assertEquals("NO_FILE", Json.mapper.readTree(coded.bodyAsText())["code"].asString())
        // An AiFailure gets its status from its code, 429 for AI_RATE_LIMITED.
        assertEquals(429, client.get("/ai").status.value)
    }
}
