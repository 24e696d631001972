/*
 * Covers the find-bugs HTTP routes: targets, saved tests, issue fixes, runners, setup installs,
 * test runs streamed as server-sent events, requirements, agent hunts and knowledge, live screens,
 * and the FindBugsCommand CLI against a started App. Each test instance gets its own data
 * directory, a one-page local site and a repository whose .maestro flow and package.json homepage
 * name that site. served installs a fresh App over that data, opens the folder and runs the test
 * with a WebSocket client. Streams are read whole through events() when only the outcome matters,
 * and line by line from bodyAsChannel when the test must act mid-stream.
 */
package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsCommand
import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.utils.io.readUTF8Line
import io.ktor.websocket.readText
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class FindBugsAppTest {
    private val data = Files.createTempDirectory("wtfcode-fba")
    /**
     * Port 0 lets the OS choose a port. Length 0 makes HttpServer send the body chunked, and every
     * path returns this page.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<title>Home</title><h1>Welcome</h1>".toByteArray()) } }
        start()
    }
    private val page = "http://127.0.0.1:${site.address.port}/"
    /**
     * \$ keeps the Makefile's $(TESTS) from being read as a Kotlin template. t/ok.sh prints "1
     * passed", which the run log must contain, and a.txt is the file the fix and requirement tests
     * read.
     */
    private val folder = repository(
        ".maestro/home.yaml" to "url: $page\n---\n- launchApp\n", "Makefile" to "test:\n\tsh \$(TESTS)\n", "t/ok.sh" to "echo '1 passed'\n",
        "a.txt" to "one\n", "package.json" to """{"name":"site","homepage":"$page"}""", "skill/SKILL.md" to "---\nname: probe\ndescription: Pokes\n---\n",
    )
    private val api = "/api/find-bugs"

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        val client = createClient { install(WebSockets) }
        client.postJson("/api/open", mapOf("path" to "$folder"))
        test(client)
    }

    private suspend fun HttpClient.postJson(path: String, body: Any): HttpResponse =
        post(path) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }

    private suspend fun HttpClient.json(path: String, body: Any? = null): JsonNode =
        Json.mapper.readTree((if (body == null) get(path) else postJson(path, body)).bodyAsText())

    /**
     * Splits the SSE text on blank lines, keeps the blocks that have an event line, and pairs each
     * event name with its parsed data line. For example, "event: result\ndata: {\"run\":\"r1\"}"
     * becomes ("result", {"run":"r1"}). A block with an event but no data line makes first throw.
     */
    private fun events(sse: String) = sse.split("\n\n").filter { "event: " in it }
        .map { block -> block.lines().first { it.startsWith("event: ") }.removePrefix("event: ") to Json.mapper.readTree(block.lines().first { it.startsWith("data: ") }.removePrefix("data: ")) }

    @Test
    fun `targets list the local app and devices, a bad device id is refused`() = served { client ->
        val targets = client.json("$api/targets")
        assertTrue(page.removeSuffix("/") in targets["origins"].toString())
        assertTrue(client.json("$api/devices").isArray && client.json("$api/origins").isArray)
        // A device id containing ../ is refused with 400.
        assertEquals(400, client.get("$api/screen?device=../x").status.value)
        // execute keeps the response open as a stream; only its first line, "event: apps", is
        // read.
        client.prepareGet("$api/apps/live").execute { assertEquals("event: apps", it.bodyAsChannel().readUTF8Line()) }
    }

    @Test
    fun `a saved test is listed, deleted and brought back`() = served { client ->
        assertEquals(".maestro/home.yaml", client.json("$api/tests")[0]["path"].asString())
        // Delete returns an undo id that restores the test. a.txt is not a saved test, so deleting
        // it gets 404.
        val undo = client.json("$api/tests/delete", mapOf("path" to ".maestro/home.yaml"))["undo"].asString()
        assertEquals(0, client.json("$api/tests").size())
        client.postJson("$api/tests/delete/undo", mapOf("id" to undo))
        assertEquals(1, client.json("$api/tests").size())
        assertEquals(404, client.postJson("$api/tests/delete", mapOf("path" to "a.txt")).status.value)
    }

    @Test
    fun `an issue's fix is applied, taken back, refused when stale, and the issue dismissed`() = served { client ->
        val fix = mapOf("why" to "typo", "edits" to listOf(mapOf("path" to "a.txt", "find" to "one", "replace" to "two")))
        val id = client.json("$api/issues", mapOf("report" to mapOf("title" to "Typo", "fix" to fix)))["id"].asString()
        // Applying replaces "one" with "two", and undo restores "one". Once a.txt holds "three",
        // "one" is gone, so a second apply is stale and gets 409.
        assertEquals("FIXED", client.json("$api/issues/fix", mapOf("id" to id))["state"].asString())
        assertEquals("two\n", Files.readString(folder.resolve("a.txt")))
        client.postJson("$api/issues/fix/undo", mapOf("id" to id))
        assertEquals("one\n", Files.readString(folder.resolve("a.txt")))
        Files.writeString(folder.resolve("a.txt"), "three\n")
        assertEquals(409, client.postJson("$api/issues/fix", mapOf("id" to id)).status.value)
        client.postJson("$api/issues/dismiss", mapOf("id" to id))
        assertEquals(0, client.json("$api/issues").size())
    }

    @Test
    fun `a proposed runner starts once accepted and stops`() = served { client ->
        client.postJson("$api/runners/propose", mapOf("draft" to mapOf("name" to "web", "command" to "sleep 30")))
        val proposal = client.json("$api/runners")["proposals"][0]["id"].asString()
        // The draft runs only after its proposal is accepted; stop names the runner and returns a
        // list.
        assertTrue(client.json("$api/runners/answer", mapOf("id" to proposal, "accept" to true))["answered"].asBoolean())
        assertEquals("RUNNING", client.json("$api/runners")["runners"][0]["state"].asString())
        assertEquals("STOPPED", client.json("$api/runners/stop", mapOf("runner" to "web"))[0]["state"].asString())
    }

    @Test
    fun `setup lists the needs, an unknown need is refused before the stream`() = served { client ->
        assertTrue(client.json("$api/setup?web=maestro").any { it["id"].asString() == "chromedriver" })
        // An unknown id is refused with 400 before any stream opens; the chrome install streams
        // events ending with done.
        assertEquals(400, client.postJson("$api/setup/install", mapOf("id" to "nothing")).status.value)
        assertEquals("done", events(client.postJson("$api/setup/install", mapOf("id" to "chrome")).bodyAsText()).last().first)
    }

    @Test
    fun `a run streams its verdict, which is kept with its console`() = served { client ->
        val run = events(client.postJson("$api/run", mapOf("files" to listOf("t/ok.sh"))).bodyAsText())
        assertEquals(listOf("started", "result"), run.map { it.first })
        // The result event's data carries the run id that the result, one and log routes take.
        val id = run.last().second["run"].asString()
        assertEquals("PASSED", client.json("$api/runs/result?id=$id")["evidence"]["status"].asString())
        assertEquals("PASSED", client.json("$api/runs/one?id=$id")["status"].asString())
        assertTrue("1 passed" in client.json("$api/runs/log?id=$id")["text"].asString())
        // A picture path climbing out of the run directory gets 404, as do an unknown run id and a
        // check "9" that no plan holds.
        assertEquals(404, client.get("$api/picture?path=runs/$id/../../x.png").status.value)
        assertEquals(404, client.get("$api/runs/result?id=none").status.value)
        assertEquals(404, client.postJson("$api/run", mapOf("root" to "$folder", "files" to listOf("t/ok.sh"), "check" to "9")).status.value)
        // After check "1" is planned with test t/ok.sh, a run of that file records check "1".
        client.postJson("$api/hunts/plan", mapOf("checks" to listOf(mapOf("id" to "1", "change" to "sums", "test" to "t/ok.sh"))))
        val planned = events(client.postJson("$api/run", mapOf("root" to "$folder", "files" to listOf("t/ok.sh"))).bodyAsText()).last().second["run"].asString()
        assertEquals("1", client.json("$api/runs/one?id=$planned")["check"].asString())
    }

    @Test
    fun `a stopped run ends its stream as stopped`() = served { client ->
        Files.writeString(folder.resolve("t/slow.sh"), "sleep 60\n")
        client.preparePost("$api/run") { contentType(ContentType.Application.Json); setBody(Json.write(mapOf("files" to listOf("t/slow.sh")))) }.execute { response ->
            val events = response.bodyAsChannel()
            // Skips lines up to the named event line, then parses the line right after it, which
            // must be its data line.
            suspend fun next(name: String): JsonNode {
                while (events.readUTF8Line() != "event: $name") Unit
                return Json.mapper.readTree(events.readUTF8Line()!!.removePrefix("data: "))
            }
            val id = next("started")["run"].asString()
            assertTrue(client.json("$api/runs/stop", mapOf("id" to id))["stopped"].asBoolean())
            // After stop reports stopped, a stopped event carrying the same run id must arrive
            // within 20 s.
            assertEquals(id, withTimeout(20_000) { next("stopped") }["run"].asString())
        }
    }

    @Test
    fun `requirements are added from text or a file and removed`() = served { client ->
        val id = client.json("$api/requirements", mapOf("text" to "Greets"))["id"].asString()
        // A file requirement takes that file's text. Of the two added, 1 remains after the text
        // one is removed. A body with only a title, or with blank text, gets 400.
        assertEquals("one\n", client.json("$api/requirements", mapOf("file" to "a.txt"))["text"].asString())
        assertTrue(client.json("$api/requirements/remove", mapOf("id" to id))["removed"].asBoolean())
        assertEquals(1, client.json("$api/requirements").size())
        assertEquals(400, client.postJson("$api/requirements", mapOf("title" to "x")).status.value)
        assertEquals(400, client.postJson("$api/requirements", mapOf("text" to " ")).status.value)
    }

    @Test
    fun `a hunt is planned, sent to the agent and ends with its turn, facts are kept`() = served { client ->
        val stub = java.nio.file.Path.of("stubs/agent.py").toAbsolutePath().toString()
        // The agent stub is launched as the claude-code provider, with CLAUDE_CONFIG_DIR set to
        // the data directory.
        client.postJson("/api/agent/launch", mapOf("provider" to "claude-code", "command" to stub, "env" to mapOf("CLAUDE_CONFIG_DIR" to "$data")))
        val hunt = client.json("$api/hunts/plan", mapOf("checks" to listOf(mapOf("id" to "1", "change" to "home"))))["id"].asString()
        assertEquals("SKIPPED", client.json("$api/hunts/skip", mapOf("check" to "1", "why" to "later"))["lines"][0]["state"].asString())
        assertEquals(hunt, client.json("$api/hunts/one?id=$hunt")["id"].asString())
        // The skill check reads the name probe from the front matter of SKILL.md.
        assertEquals("probe", client.json("$api/skills/check", mapOf("path" to "skill/SKILL.md"))["name"].asString())
        val turn = events(client.postJson("$api/hunt", mapOf("ask" to "Look around", "skills" to listOf("skill/SKILL.md"))).bodyAsText())
        assertEquals("done", turn.last().first)
        val current = client.json("$api/hunts/current")["hunt"]
        assertEquals("Look around", current["said"][0].asString())
        client.postJson("$api/knowledge", mapOf("facts" to listOf(mapOf("key" to "home", "fact" to "Greets", "run" to "gone"))))
        // A fact posted here is recorded as by "person", and prune forgets none, even with run
        // "gone".
        assertEquals("person", client.json("$api/knowledge")[0]["fact"]["by"].asString())
        assertEquals(0, client.json("$api/knowledge/prune", emptyMap<String, Any>())["forgotten"].asInt())
        assertTrue(client.json("$api/knowledge/forget", mapOf("key" to "home"))["forgotten"].asBoolean())
        // Relaunching with /bin/false makes the next hunt fail. The hunt's end is then polled
        // every 100 ms, for up to 20 s, until it is set, and it must read "interrupted".
        client.postJson("/api/agent/launch", mapOf("provider" to "claude-code", "command" to "/bin/false"))
        client.postJson("$api/hunt", mapOf("ask" to "Fail")).bodyAsText()
        var end = client.json("$api/hunts/current")["hunt"]["end"]
        withTimeout(20_000) { while (end.isNull) end = client.json("$api/hunts/current")["hunt"]["end"].also { delay(100) } }
        assertEquals("interrupted", end["state"].asString())
    }

    @Test
    fun `live screens stream the local page, a sign-in is kept from its screen`() = served { client ->
        val asked = client.json("$api/sign-ins/ask", mapOf("name" to "ada", "url" to page))
        assertEquals("ada", client.json("$api/sign-ins")["requests"][0]["name"].asString())
        // Each screen must send a binary frame within 30 s. The websearch screen then navigates to
        // page + "next" and waits for a text frame mentioning /next, and the sign-in for ada is
        // kept while its socket is open.
        for (path in listOf("$api/sign-ins/screen?name=ada&url=$page", "/api/websearch/screen?url=$page", "/api/codemap/website/screen")) {
            client.webSocket(path) {
                withTimeout(30_000) { while (incoming.receive() !is Frame.Binary) Unit }
                if ("websearch" in path) {
                    send(Frame.Text("""{"type":"navigate","url":"${page}next"}"""))
                    withTimeout(30_000) { while ((incoming.receive() as? Frame.Text)?.readText()?.contains("/next") != true) Unit }
                }
                if ("sign-ins" in path) assertEquals("KEPT", client.json("$api/sign-ins/keep", mapOf("name" to "ada"))["state"].asString())
            }
        }
        assertTrue(!client.json("$api/sign-ins/decline", mapOf("id" to asked["id"].asString()))["answered"].asBoolean())
        // A file: URL gets a socket that yields no frame at all.
        client.webSocket("/api/websearch/screen?url=file:///etc/passwd") { assertTrue(incoming.receiveCatching().getOrNull() == null) }
    }

    @Test
    fun `a sign-in screen whose page never answers hands its window back`() = served { client ->
        ServerSocket(0).use { silent ->
            client.webSocket("$api/sign-ins/screen?name=bea&url=http://127.0.0.1:${silent.localPort}/") { delay(2000) }
            // The bound ServerSocket never accepts, so the page never answers. After the 2 s
            // socket closes, keep is polled every 500 ms, for up to 45 s, until bea is gone and it
            // answers 404.
            withTimeout(45_000) { while (client.postJson("$api/sign-ins/keep", mapOf("name" to "bea")).status.value != 404) delay(500) }
        }
    }

    @Test
    fun `the find-bugs command reaches the running app`() {
        val port = ServerSocket(0).use { it.localPort }
        // A real server on a free port, started with the folder; the 1 500 ms sleep gives it time
        // to listen.
        App(data, port, license = LicenseGate(data, localBuild = true)).start(folder)
        Thread.sleep(1500)
        // The command keeps its own files elsewhere, so a run under the app's folder was the app's.
        val env = mapOf("WTFCODE_HOME" to "${Files.createTempDirectory("wtfcode-cli")}", "WTFCODE_APP" to "http://127.0.0.1:$port")
        assertEquals(0, FindBugsCommand(env, ByteArrayInputStream(ByteArray(0))).run(listOf("test", "$folder", "t/ok.sh")))
        // Exit code 0, and exactly one run under the app's find-bugs/runs.
        assertEquals(1, Files.list(data.resolve("find-bugs/runs")).count())
    }
}
