package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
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
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class DebugTracerTest {
    private val data: Path = Files.createTempDirectory("wtfcode-data")
    private val folder: Path = Files.createTempDirectory("wtfcode-java")
    private val app = App(data, 8768, license = LicenseGate(data, localBuild = true))
    private val bin = Path.of(System.getProperty("java.home"), "bin")

    @AfterTest
    fun stop() = app.runner.close(force = true, timeoutMillis = 5_000)

    // Line 15 calls work(n); the loop keeps a JVM busy in spin for sampling.
    private val program = """
        public class Main {
            static int work(int n) {
                int total = 0;
                for (int i = 0; i < n; i++) total += i;
                return total;
            }

            static long spin(long x) {
                for (int i = 0; i < 1_000_000; i++) x = x * 31 + i;
                return x;
            }

            public static void main(String[] args) {
                int n = 5;
                int result = work(n);
                System.out.println("result " + result);
                long x = 0;
                while (true) x = spin(x);
            }
        }
    """.trimIndent()

    private fun served(test: suspend (HttpClient, String) -> Unit) = testApplication {
        application { app.install(this) }
        val client = createClient { install(WebSockets) }
        Files.writeString(folder.resolve("Main.java"), program)
        assertEquals(0, ProcessBuilder("$bin/javac", "-g", "Main.java").directory(folder.toFile()).inheritIO().start().waitFor())
        client.postJson("/api/open", """{"path":"$folder"}""")
        val config = """{"name":"main","launch":{"mode":"exec","executable":"$bin/java","args":["-cp",".","Main"]}}"""
        test(client, client.postJson("/api/runner/configurations", config)["id"].asString())
    }

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    private suspend fun HttpClient.send(path: String, body: String): HttpResponse =
        post(path) { contentType(ContentType.Application.Json); setBody(body) }

    private suspend fun HttpClient.postJson(path: String, body: String = "{}"): JsonNode = Json.mapper.readTree(send(path, body).bodyAsText())

    private suspend fun HttpClient.until(path: String, test: (JsonNode) -> Boolean): JsonNode {
        repeat(300) { tree(path).let { if (test(it)) return it }; Thread.sleep(100) }
        throw AssertionError("$path never matched: ${tree(path)}")
    }

    @Test
    fun `a breakpoint is hit, variables read and set, a step taken and the run resumed`() = served { client, config ->
        client.postJson("/api/debug/breakpoints", """{"file":"Main.java","lines":[15]}""")
        val session = client.postJson("/api/debug/configurations/$config/start")
        val run = session["runId"].asString()
        client.webSocket("/api/debug/live") {
            val types = List(3) { Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["type"].asString() }
            assertEquals(setOf("sessions", "breakpoints", "paused"), types.toSet())
        }
        val pause = client.until("/api/debug/paused") { it.size() == 1 }[0]
        assertEquals(15, pause["frames"][0]["line"].asInt())
        val frame = pause["frames"][0]["id"].asString()
        val n = client.tree("/api/debug/frames/$frame/variables").values().first { it["name"].asString() == "n" }
        assertEquals("5", n["value"].asString())
        assertEquals("true", client.postJson("/api/debug/frames/$frame/evaluate", """{"expression":"n > 3"}""")["value"].asString())
        client.postJson("/api/debug/set-value", """{"setter":"${n["setter"].asString()}","value":"7"}""")
        client.postJson("/api/debug/paused/${pause["id"].asString()}/step", """{"action":"over"}""")
        val stepped = client.until("/api/debug/paused") { it.size() == 1 && it[0]["reason"].asString() == "step" }[0]
        val result = client.tree("/api/debug/frames/${stepped["frames"][0]["id"].asString()}/variables").values().first { it["name"].asString() == "result" }
        assertEquals("21", result["value"].asString())
        assertEquals("running", client.postJson("/api/debug/sessions/$run/resume")["state"].asString())
        assertEquals(0, client.postJson("/api/debug/sessions/$run/detach").size())
        assertEquals(2, client.tree("/api/debug/history")[0]["snapshots"].size())
    }

    @Test
    fun `processes are listed and a JVM run is sampled`() = served { client, config ->
        val run = client.postJson("/api/runner/configurations/$config/start")[0]["id"].asString()
        val process = client.until("/api/runner/runs/$run/stats") { it["processes"].size() > 0 }["processes"][0]
        val pid = process["pid"].asLong()
        assertTrue(client.tree("/api/tracer/processes")["processes"].values().any { it["pid"].asLong() == pid && it["jvm"].asBoolean() })
        assertEquals(409, client.send("/api/tracer/attach", """{"pid":$pid,"startedAt":1}""").status.value)
        val id = client.postJson("/api/tracer/attach", """{"pid":$pid,"startedAt":${process["startedAt"].asLong()}}""")["id"].asString()
        val sampled = client.until("/api/tracer/sessions/$id") { it["samples"].asInt() >= 3 }
        assertTrue(sampled["functions"].values().any { it["name"].asString() == "Main.spin" && it["total"].asInt() > 0 }, sampled.toString())
        assertEquals("ended", client.postJson("/api/tracer/detach", """{"id":"$id"}""")["state"].asString())
        assertEquals(0, client.postJson("/api/tracer/discard", """{"id":"$id"}""").size())
    }

    @Test
    fun `a run is recorded, its events read, streamed and its sources served`() = served { client, config ->
        val started = client.postJson("/api/tracer/recordings", """{"runTargets":["$config"],"attach":"4242"}""")
        assertEquals(1, started["warnings"].size())
        val id = started["id"].asString()
        assertEquals(1, client.tree("/api/tracer/recordings/$id")["connections"].asInt())
        val events = client.until("/api/tracer/recordings/$id/events?pageSize=1000") { page -> page["events"].values().any { it["method"].asString() == "work" } }
        val work = events["events"].values().first { it["method"].asString() == "work" }
        val source = client.tree("/api/tracer/recordings/$id/sources/0/${work["source"].asInt()}")
        assertEquals("Main.java", source["path"].asString())
        assertTrue(source["text"].asString().contains("static int work") && source["sha256"].asString().length == 64)
        client.webSocket("/api/tracer/recordings/$id/stream") {
            // The status and the events go out side by side, so the status need not come first.
            withTimeout(10_000) {
                while (Json.mapper.readTree((incoming.receive() as Frame.Text).readText()).path("type").asString("") != "status") continue
            }
        }
        assertEquals("stopped", client.postJson("/api/tracer/recordings/$id/stop")["state"].asString())
        assertEquals(0, client.postJson("/api/tracer/recordings/$id/discard").size())
    }
}
