/*
 * Tests the runner endpoints of an App served by Ktor's testApplication, each test opening a fresh
 * temporary folder through /api/open. They save, order and delete run configurations and start
 * shell runs whose output is paged, streamed, stopped and restarted. Other tests draw suggestions
 * from package.json and the model, list devices and docker containers, and wait for app addresses
 * with the launchers. The App and a model server are created per instance, and stop closes the
 * runner and kills the server.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.cli.runner.RunnerAppLauncher
import com.altatix.client.Json
import com.altatix.client.request.DemoNeed
import com.altatix.demo.surface.web.Reachable
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import tools.jackson.databind.JsonNode

class RunnerTest {
    private val data: Path = Files.createTempDirectory("wtfcode-data")
    private val folder: Path = Files.createTempDirectory("wtfcode-app")
    /**
     * Built outside served so tests and stop can reach app.runner and app.notifications directly.
     */
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    /**
     * first is the model server's port, second its process.
     */
    private val llm = llmStub()

    @AfterTest
    fun stop() {
        // Force-closes the runner, waiting up to 5 seconds, so runs still sleeping end; then kills
        // the model server.
        app.runner.close(force = true, timeoutMillis = 5_000)
        llm.second.destroy()
    }

    private fun served(test: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        val client = createClient { install(WebSockets) }
        // The folder is opened before each test; configurations are stored under its .wtfcode
        // directory.
        client.postJson("/api/open", """{"path":"$folder"}""")
        test(client)
    }

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: String = "{}"): JsonNode =
        Json.mapper.readTree(post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())

    /**
     * Builds a shell configuration body; command goes in unescaped, so it must hold no double
     * quotes or backslashes.
     */
    private fun shell(name: String, command: String) = """{"name":"$name","launch":{"mode":"shell","command":"$command"}}"""

    /**
     * Ordering by a list naming only the second configuration puts it first and the rest after it:
     * two, then uno, the renamed first one.
     */
    @Test
    fun `configurations are saved, ordered and deleted`() = served { client ->
        val first = client.postJson("/api/runner/configurations", shell("one", "echo 1"))["id"].asString()
        val second = client.postJson("/api/runner/configurations", shell("two", "echo 2"))["id"].asString()
        client.postJson("/api/runner/configurations/$first", shell("uno", "echo 1"))
        val ordered = client.postJson("/api/runner/configurations/order", """{"ids":["$second"]}""")
        assertEquals(listOf("two", "uno"), ordered.values().map { it["definition"]["name"].asString() })
        assertTrue(Files.isRegularFile(folder.resolve(".wtfcode/run-configurations.json")))
        // Delete answers the remaining configurations, one left.
        assertEquals(1, client.postJson("/api/runner/configurations/$second/delete").size())
        // An empty shell command is refused with code RUNNER, and unsaved with only a key answers
        // 400.
        assertEquals("RUNNER", client.postJson("/api/runner/configurations", shell("none", ""))["code"].asString())
        assertEquals(400, client.post("/api/runner/unsaved") { contentType(ContentType.Application.Json); setBody("""{"key":"x"}""") }.status.value)
    }

    /**
     * The command prints hello on stdout, then there on stderr, then sleeps so the run stays
     * running for the checks below.
     */
    @Test
    fun `a run prints, is paged, followed, stopped and restarted`() = served { client ->
        val id = client.postJson("/api/runner/configurations", shell("talk", "echo hello; sleep 0.3; echo there >&2; sleep 30"))["id"].asString()
        // Starting answers a list of runs; the first is the one followed.
        val run = client.postJson("/api/runner/configurations/$id/start")[0]["id"].asString()
        client.webSocket("/api/runner/runs/$run/stream") {
            val sent = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())
            assertEquals("event", sent["type"].asString())
        }
        client.webSocket("/api/runner/runs/$run/stats/live") {
            assertEquals("stats", Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["type"].asString())
        }
        // Waits until end reaches 12, the length of "hello\n" plus "there\n", so both lines are
        // captured.
        while (client.tree("/api/runner/runs/$run/output")["end"].asLong() < 12) Thread.sleep(50)
        // A one-byte page still returns the whole first event, "hello\n", so a page holds at least
        // one whole event; next then starts the following page at the stderr line.
        val page = client.tree("/api/runner/runs/$run/output?bytes=1")
        assertEquals(listOf("hello\n"), page["events"].values().map { it["text"].asString() })
        assertEquals("there\n", client.tree("/api/runner/runs/$run/output?after=${page["next"].asLong()}")["events"][0]["text"].asString())
        assertEquals("running", client.tree("/api/runner/runs/$run")["state"].asString())
        assertTrue(client.tree("/api/runner/runs/$run/stats")["processes"].size() >= 1)
        assertEquals("stopped", client.postJson("/api/runner/runs/$run/stop")["state"].asString())
        // After stop, the stats socket sends one frame and then closes.
        client.webSocket("/api/runner/runs/$run/stats/live") { incoming.receive(); assertTrue(incoming.receiveCatching().isClosed) }
        // Restart answers a new running run, which is why the run list holds two.
        val again = client.postJson("/api/runner/runs/$run/restart")
        assertEquals("running", again["state"].asString())
        // Stopping by configuration answers the runs it stopped, here one.
        assertEquals(1, client.postJson("/api/runner/configurations/$id/stop").size())
        assertEquals(2, client.tree("/api/runner/runs").size())
        assertEquals(404, client.get("/api/runner/runs/none").status.value)
    }

    /**
     * package.json is seen only after rescan; its scripts then become npm run suggestions in file
     * order.
     */
    @Test
    fun `suggestions come from build files and the model`() = served { client ->
        Files.writeString(folder.resolve("package.json"), """{"scripts":{"dev":"vite","test":"vitest"}}""")
        client.postJson("/api/rescan")
        val suggested = client.tree("/api/runner/suggestions").values().map { it["definition"]["launch"]["command"].asString() }
        assertEquals(listOf("npm run dev", "npm run test"), suggested)
        // Points the model at the local server; scanning then answers two suggestions.
        client.postJson("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:${llm.first}","model":"stub-echo"}""")
        assertEquals(2, client.postJson("/api/runner/suggestions/scan").size())
        // asked carries a configuration as JSON text, and the name serve comes back through the
        // model's reply; on failure the assertion prints the whole response.
        val drafted = client.postJson("/api/runner/draft", """{"asked":"{\"name\":\"serve\",\"launch\":{\"mode\":\"exec\",\"executable\":\"python3\"}}"}""")
        assertEquals("serve", drafted["name"]?.asString(), drafted.toString())
        assertTrue(client.postJson("/api/runner/ask", """{"question":"how do I start it"}""")["answer"].asString().contains("how do I start it"))
        // ask also answers the build-file suggestions, dev first, and leaves a runner-ask
        // notification in state done.
        assertEquals("dev", client.postJson("/api/runner/ask", """{"question":"how"}""")["suggestions"][0]["definition"]["name"].asString())
        assertEquals("done", app.notifications.inbox(10).first { it.kind == "runner-ask" }.state)
    }

    /**
     * Writes one device line into the file named by ADB_STUB_DEVICES; the device listing reports
     * it as an emulator.
     */
    @Test
    fun `devices and docker containers come from their commands`() = served { client ->
        Files.writeString(Path.of(System.getenv("ADB_STUB_DEVICES")), "emulator-5554 Pixel_7\n")
        assertEquals("emulator", client.tree("/api/runner/devices")[0]["kind"].asString())
        // docker run -d prints the new container's id; the container named web echoes served and
        // ends.
        val id = ProcessBuilder("docker", "run", "-d", "--name", "web", "nginx", "echo", "served").start().inputStream.bufferedReader().readText().trim()
        assertEquals("web", client.tree("/api/runner/docker/containers").values().first { it["id"].asString() == id }["name"].asString())
        // Watching starts a run that follows the container; the poll waits for its first output,
        // the served line.
        val watched = client.postJson("/api/runner/docker/containers/$id/watch")["id"].asString()
        while (client.tree("/api/runner/runs/$watched/output")["end"].asLong() == 0L) Thread.sleep(50)
        assertEquals("served\n", client.tree("/api/runner/runs/$watched/output")["events"][0]["text"].asString())
    }

    /**
     * The dev script serves HTTP on a free port, so the launched url equals the origin the
     * launcher was given.
     */
    @Test
    fun `an app is started for its origin and a need until it answers`() = served { client ->
        val port = ServerSocket(0).use { it.localPort }
        Files.writeString(folder.resolve("package.json"), """{"scripts":{"dev":"python3 -m http.server $port"}}""")
        client.postJson("/api/rescan")
        val launched = DemoAppLauncher(app).start("http://localhost:$port", folder) {}
        assertEquals("http://localhost:$port", launched.url)
        launched.stop()
        val other = ServerSocket(0).use { it.localPort }
        // A need started from its own arguments, counted ready once Reachable.check succeeds on
        // its ready address.
        val need = DemoNeed("api", listOf("-c", "python3 -m http.server $other"), "", "http://127.0.0.1:$other")
        val started = DemosNeedStarter(app).start(need, folder) { Reachable.check(need.ready) }
        assertTrue(started.ready, started.detail)
        // An address the run printed is checked, though it came while the origin's check waited.
        val printed = ServerSocket(0).use { it.localPort }
        val shows = client.postJson("/api/runner/configurations", shell("shows", "echo http://127.0.0.1:$printed; sleep 30"))["id"].asString()
        val run = client.postJson("/api/runner/configurations/$shows/start")[0]["id"].asString()
        // Waits until the printed address is in the run's output before asking the launcher.
        while (client.tree("/api/runner/runs/$run/output")["end"].asLong() == 0L) Thread.sleep(50)
        val launcher = RunnerAppLauncher(app.runner, { emptyList() }, { null })
        assertEquals("http://127.0.0.1:$printed", launcher.ready("http://localhost:$printed", listOf(run), listOf("http://[::1]:$printed")) { delay(500); "127.0.0.1" in it })
    }
}
