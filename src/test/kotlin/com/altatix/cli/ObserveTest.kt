/*
 * Exercises the observability and live-wire HTTP APIs end to end, against one in-process App per
 * test instance. `served` installs that App in Ktor's test host, adds a WebSocket-capable client
 * and opens the temporary folder before each test body runs. Captures fill in the background, so
 * tests wait through `eventually` and `filled` before reading traces, services, dependencies or
 * taps. The cloud test relies on AWS_CONFIG_FILE, WTFCODE_AWS and WTFCODE_KUBECTL from the
 * environment. `stop` force-closes the App's runner after each test, so processes the tests launch
 * do not outlive them.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import tools.jackson.databind.JsonNode

class ObserveTest {
    private val data = Files.createTempDirectory("wtfcode-observe")
    private val folder = Files.createTempDirectory("wtfcode-traced")
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    /**
     * The nanosecond suffix makes cluster, segment and service names unique, so data left by
     * earlier runs is not matched.
     */
    private val tag = "o${System.nanoTime()}"
    private val api = "/api/observability/v1"

    @AfterTest
    fun stop() = app.runner.close(force = true, timeoutMillis = 5_000)

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        createClient { install(WebSockets) }.let { client ->
            client.send("/api/open", mapOf("path" to "$folder"))
            test(client)
        }
    }

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())
    private suspend fun HttpClient.send(path: String, body: Any = emptyMap<String, Any>()): JsonNode =
        Json.mapper.readTree(post(path) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }.bodyAsText())

    /**
     * Returns only the status code: a GET when there is no body, otherwise a POST of the raw JSON
     * string.
     */
    private suspend fun HttpClient.status(path: String, body: String? = null) =
        (if (body == null) get(path) else post(path) { contentType(ContentType.Application.Json); setBody(body) }).status.value

    // Waits up to 10 s for [check] to pass.
    private suspend fun eventually(check: suspend () -> Boolean) {
        // An exception thrown by the check counts as not yet true, so a missing or half-written
        // answer just causes another try.
        repeat(100) { if (runCatching { check() }.getOrDefault(false)) return; delay(100) }
        error("never came true")
    }

    /**
     * `first` throws while the capture is not yet listed, which `eventually` treats as a failed
     * try.
     */
    private suspend fun HttpClient.filled(id: String, spans: Int) = eventually { tree("$api/captures").first { it["id"].asString() == id }["spans"].asInt() >= spans }

    // One trace of a web service calling a database, in OTLP/JSON; the database call fails.
    private fun export(web: String) = """{"resourceSpans":[
        {"resource":{"attributes":[{"key":"service.name","value":{"stringValue":"$web"}}]},"scopeSpans":[{"spans":[
          {"traceId":"t1","spanId":"a","name":"GET /order","kind":2,"startTimeUnixNano":"1000000000","endTimeUnixNano":"1009000000"}]}]},
        {"resource":{"attributes":[{"key":"service.name","value":{"stringValue":"db"}}]},"scopeSpans":[{"spans":[
          {"traceId":"t1","spanId":"b","parentSpanId":"a","name":"SELECT","kind":"SPAN_KIND_CLIENT","startTimeUnixNano":"1001000000","endTimeUnixNano":"1004000000","status":{"code":2}}]}]}]}"""

    /**
     * Runs a command line to completion and fails the test with its combined output if it exits
     * with a non-zero status.
     */
    private fun cli(vararg args: String) =
        ProcessBuilder(*args).redirectErrorStream(true).start().also { check(it.waitFor() == 0) { it.inputStream.readAllBytes().decodeToString() } }

    @Test
    fun `a run's traces are captured and read`() = served { c ->
        // The service sends its spans where the launch environment says, as an OpenTelemetry SDK would.
        Files.writeString(folder.resolve("app.py"), """
            import os, time, urllib.request
            body = open("trace.json").read().replace("WEB", os.environ["OTEL_SERVICE_NAME"]).encode()
            urllib.request.urlopen(urllib.request.Request(os.environ["OTEL_EXPORTER_OTLP_ENDPOINT"] + "/v1/traces", body, {"Content-Type": "application/json"}))
            while not os.path.exists("go"): time.sleep(0.1)
            # Span 0a of trace 0f named pb, in OTLP protobuf as Python's SDK sends it.
            pb = bytes.fromhex("0a0e120c120a0a010f12010a2a027062")
            urllib.request.urlopen(urllib.request.Request(os.environ["OTEL_EXPORTER_OTLP_ENDPOINT"] + "/v1/traces", pb, {"Content-Type": "application/x-protobuf"}))
        """.trimIndent())
        // The script replaces WEB with OTEL_SERVICE_NAME, so the root span's service comes out as
        // the runner's name, `shop`.
        Files.writeString(folder.resolve("trace.json"), export("WEB"))
        val runner = c.send("/api/runner/configurations", mapOf("name" to "shop", "toolchain" to "python", "launch" to mapOf("mode" to "exec", "executable" to "python3", "args" to listOf("app.py"))))["id"].asString()
        val root = "?root=$folder"
        assertEquals(listOf("shop"), c.tree("$api/discover$root")["runners"].values().map { it["name"].asString() })
        // A Python runner is instrumented only where its own command runs through opentelemetry-instrument.
        assertEquals(false, c.send("$api/instrumentation/$runner/install$root")["installed"].asBoolean())
        assertTrue(c.tree("$api/instrumentation$root")[0]["how"].asString().contains("opentelemetry-instrument"))
        // The capture is created before the runner starts, so the first export lands in it.
        val id = c.send("$api/sources/runners/captures$root", mapOf("runners" to listOf(runner)))["id"].asString()
        // The first live frame on the socket already lists the new capture.
        c.webSocket("$api/captures/live") { assertEquals(id, Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["captures"][0]["id"].asString()) }
        c.send("/api/runner/configurations/$runner/start")
        // Waits for the two JSON spans. The script then blocks until the `go` file exists, so the
        // protobuf span cannot arrive yet.
        c.filled(id, 2)
        val cap = "$api/captures/$id"
        assertEquals(listOf("db", "shop"), c.tree("$cap/services$root").values().map { it["name"].asString() })
        val trace = c.tree("$cap/traces$root&exp=true")[0]
        // Duration 9000000 is span a's end minus its start. The one error is span b's status code
        // 2.
        assertEquals(listOf("GET /order", "shop", "9000000", "1"), listOf(trace["name"], trace["service"], trace["durationNs"], trace["errors"]).map { it.asString() })
        assertEquals(listOf("a", "b"), c.tree("$cap/traces/t1/spans$root").values().map { it["spanId"].asString() })
        // Span b points back to the runner configuration that produced it.
        assertEquals(runner, c.tree("$cap/traces/t1/spans/b")["sourceRef"].asString())
        assertEquals(2, c.tree("$cap/timeline$root").sumOf { it["spans"].asInt() })
        // 1004000000 − 1001000000 = 3000000 ns. The filter `kind=client` also matches a kind given
        // in its string form.
        assertEquals(3000000, c.tree("$cap/points$root&service=db&kind=client")[0]["durationNs"].asLong())
        assertEquals("SELECT", c.tree("$cap/operations$root&service=db")[0]["name"].asString())
        // The edge from shop to db comes from a parent and child in different services, with trace
        // t1 as its example.
        val edge = c.tree("$cap/dependencies$root&exp=true")[0]
        assertEquals(listOf("shop", "db", "t1"), listOf(edge["from"], edge["to"], edge["exemplar"]).map { it.asString() })
        // Creating `go` lets the script send its protobuf export, which is read back as trace 0f.
        Files.writeString(folder.resolve("go"), "")
        eventually { c.tree("$cap/traces/0f/spans$root")[0]["name"].asString() == "pb" }
        assertEquals("stopped", c.send("$cap/stop$root")["state"].asString())
        // Deleting the capture returns the captures that are left, which is none.
        assertEquals(0, Json.mapper.readTree(c.delete("$cap$root").bodyAsText()).size())
    }

    @Test
    fun `cluster and X-Ray traces are captured through their CLIs`() = served { c ->
        Files.writeString(Path.of(System.getenv("AWS_CONFIG_FILE")), "[profile dev]\nregion = eu-west-1\n")
        cli(System.getenv("WTFCODE_AWS"), "eks", "create-cluster", "--name", tag, "--profile", "dev", "--region", "eu-west-1")
        // The EKS call returns kube contexts. The one whose name ends with /tag belongs to the
        // cluster just created.
        val ctx = c.send("/api/cloud/kube/eks", mapOf("cluster" to tag, "region" to "eu-west-1", "profile" to "dev")).first { it["name"].asString().endsWith("/$tag") }["name"].asString()
        // A collector that writes each export as a line of its log.
        cli(System.getenv("WTFCODE_KUBECTL"), "--context", ctx, "run", "otel-collector", "-n", "obs", "--", "echo", export("web").replace("\n", ""))
        val q = "?root=$folder&context=$ctx"
        val backend = c.tree("$api/sources/kube/backends$q")[0]
        assertEquals("otel-collector", backend["service"].asString())
        assertEquals(listOf("db", "web"), c.tree("$api/sources/kube/services$q").values().map { it.asString() })
        // Diagnosis finds exactly one trace backend in the context.
        assertEquals(1, c.tree("$api/sources/kube/diagnose$q")["backends"].asInt())
        val kube = c.send("$api/sources/kube/captures?root=$folder", mapOf("context" to ctx, "backend" to backend))["id"].asString()
        c.filled(kube, 2)

        // The cloud connection for profile `dev` is what the X-Ray capture reads through.
        val conn = c.send("/api/cloud/connections", mapOf("profile" to "dev"))["id"].asString()
        // X-Ray segment times are seconds since the epoch, with a fraction.
        val at = System.currentTimeMillis() / 1000.0
        // Segment a has a remote subsegment c calling db. Segment b is a child of a and carries a
        // fault. That gives three spans and one api-to-db edge with one error.
        cli(System.getenv("WTFCODE_AWS"), "xray", "put-trace-segments", "--profile", "dev", "--region", "eu-west-1", "--trace-segment-documents",
            """{"trace_id":"1-$tag","id":"a$tag","name":"api$tag","start_time":$at,"end_time":${at + 0.2},"subsegments":[{"id":"c$tag","name":"db$tag","namespace":"remote","start_time":$at,"end_time":${at + 0.1}}]}""",
            """{"trace_id":"1-$tag","id":"b$tag","parent_id":"a$tag","name":"db$tag","start_time":$at,"end_time":${at + 0.1},"fault":true}""")
        assertTrue(c.tree("$api/sources/xray/services?root=$folder").any { it["name"].asString() == "api$tag" && it["calls"].any { d -> d.asString() == "db$tag" } })
        val xray = c.send("$api/sources/xray/captures?root=$folder", mapOf("connection" to conn, "filter" to tag))["id"].asString()
        c.filled(xray, 3)
        val edge = c.tree("$api/captures/$xray/dependencies?root=$folder")[0]
        assertEquals(listOf("api$tag", "db$tag", "1"), listOf(edge["from"], edge["to"], edge["errors"]).map { it.asString() })
    }

    @Test
    fun `the live wire taps calls and replays them`() = served { c ->
        var hits = 0
        val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> hits++; val b = "hit $hits ${ex.requestURI}".toByteArray(); ex.sendResponseHeaders(201, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            // The target is given as a bare port number. The reply includes the port on which the
            // tap listens.
            val tap = c.send("/api/livewire/taps", mapOf("target" to "${target.address.port}", "name" to "orders"))
            // Starting after the board's `next` cursor means that only events newer than the
            // current board arrive. The first frame is a board snapshot, and a call made through
            // the tap then arrives as a page.
            c.webSocket("/api/livewire/live?after=${c.tree("/api/livewire/board")["next"].asLong()}") {
                assertEquals("board", Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["type"].asString())
                assertEquals("hit 1 /a?x=1", URI("http://127.0.0.1:${tap["port"].asInt()}/a?x=1").toURL().readText())
                val page = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["page"]
                assertEquals(201, page["events"].last()["call"]["status"].asInt())
            }
            val record = c.tree("/api/livewire/board")["calls"][0]["record"].asLong()
            assertEquals("/a?x=1", c.tree("/api/livewire/calls/$record")["path"].asString())
            val replay = c.send("/api/livewire/calls/$record/replay")
            // A replay reaches the target again, so it sees the second hit, and it records which
            // call it replays.
            assertEquals(listOf("hit 2 /a?x=1", "$record"), listOf(replay["responseBody"], replay["replayOf"]).map { it.asString() })
            // A guessed host:port is matched to the named deployable.
            assertEquals("orders", c.send("/api/livewire/match", mapOf("guess" to "127.0.0.1:9", "deployable" to "orders"))["matches"]["127.0.0.1:9"].asString())
            // Closing the only tap, and then clearing, leave both the tap list and the call list
            // empty.
            assertEquals(0, c.send("/api/livewire/taps/${tap["id"].asString()}/close")["taps"].size())
            assertEquals(0, c.send("/api/livewire/clear")["calls"].size())
            // An API run still answers on its declared port, through the tap its front door opens there.
            val port = ServerSocket(0).use { it.localPort }
            val run = mapOf("name" to "api", "appUrl" to "http://localhost:$port", "launch" to mapOf("command" to "python3 -m http.server $port --bind 127.0.0.1"))
            c.send("/api/runner/configurations/${c.send("/api/runner/configurations", run)["id"].asString()}/start")
            eventually { "Directory listing" in URI("http://127.0.0.1:$port/").toURL().readText() }
            // The run's own port shows up as exactly one tap on the board, named after the run.
            assertEquals("api", c.tree("/api/livewire/board")["taps"].values().single { it["port"].asInt() == port }["name"].asString())
        } finally {
            // The target server is stopped even when an assertion fails.
            target.stop(0)
        }
    }

    @Test
    fun `refusals of captures and taps`() = served { c ->
        assertEquals(409, c.status("$api/sources/runners/captures?root=", """{"runners":["x"]}"""))
        assertEquals(404, c.status("$api/sources/runners/captures?root=$folder", """{"runners":["x"]}"""))
        assertEquals(404, c.status("$api/captures/none/services?root=$folder"))
        assertEquals(400, c.status("/api/livewire/calls/first"))
        assertEquals(404, c.status("/api/livewire/calls/99"))
        assertEquals(400, c.status("/api/livewire/taps", """{"target":"nowhere"}"""))
        assertEquals(400, c.status("/api/livewire/deployables/x", """{"name":"a","role":"boss"}"""))
    }
}
