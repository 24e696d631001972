package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.client.request.cloud.TerraformStateRequest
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
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.ReceiveChannel
import org.junit.jupiter.api.Assumptions.assumeTrue
import tools.jackson.databind.JsonNode

class ConnectTest {
    private val data = Files.createTempDirectory("wtfcode-connect")
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    private val tag = "t${System.nanoTime()}"
    private val stubs = listOf("llm.py", "slack.py").map { stub ->
        val port = ServerSocket(0).use { it.localPort }
        port to ProcessBuilder("python3", "stubs/$stub", "--port", "$port").redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }
    }
    private val slack = "http://127.0.0.1:${stubs[1].first}/api"

    init {
        Files.writeString(Path.of(System.getenv("AWS_CONFIG_FILE")), "[profile dev]\nregion = eu-west-1\n[profile sso$tag]\nsso_start_url = https://sso.example\n")
        System.setProperty("wtfcode.slack.api", slack)
    }

    @AfterTest
    fun stop() = stubs.forEach { it.second.destroy() }

    // Fills the stand-in account, cluster or engine as a person would, with their own CLIs.
    private fun cli(vararg args: String) =
        ProcessBuilder(*args).redirectErrorStream(true).start().also { check(it.waitFor() == 0) { it.inputStream.readAllBytes().decodeToString() } }

    private fun aws(vararg args: String) = cli(System.getenv("WTFCODE_AWS"), *args, "--profile", "dev", "--region", "eu-west-1")

    // Writes to Slack as another member of the workspace would.
    private fun slackPost(method: String, vararg params: Pair<String, String>) = Json.mapper.readTree(URI("$slack/$method").toURL().openConnection().run {
        doOutput = true
        setRequestProperty("Authorization", "Bearer xoxp-other")
        outputStream.write(params.joinToString("&") { "${it.first}=${it.second}" }.toByteArray())
        inputStream.readAllBytes()
    })

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        createClient { install(WebSockets) }.let { client ->
            client.send("/api/ai/settings", mapOf("provider" to "ollama", "endpoint" to "http://127.0.0.1:${stubs[0].first}", "model" to "stub-echo"))
            test(client)
        }
    }

    private fun HttpRequestBuilder.json(body: Any) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }
    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())
    private suspend fun HttpClient.send(path: String, body: Any = emptyMap<String, Any>()): JsonNode = Json.mapper.readTree(post(path) { json(body) }.bodyAsText())
    private suspend fun ReceiveChannel<Frame>.next(): JsonNode = Json.mapper.readTree((receive() as Frame.Text).readText())
    private fun events(sse: String) = sse.lines().filter { it.startsWith("event: ") }.map { it.removePrefix("event: ") }

    @Test
    fun `cloud connections sign in and read the account`() = served { c ->
        aws("s3api", "create-bucket", "--bucket", tag)
        val body = Files.writeString(Files.createTempFile(data, "o", ".txt"), """{"version":4,"resources":[{"type":"aws_s3_bucket","name":"b","instances":[{"attributes":{"bucket":"$tag"}}]}]}""")
        aws("s3api", "put-object", "--bucket", tag, "--key", "state/tf.json", "--body", body.toString())
        aws("logs", "put-log-events", "--log-group-name", tag, "--log-stream-name", "s", "--log-events", """[{"timestamp":${System.currentTimeMillis()},"message":"boom $tag"}]""")
        aws("cloudwatch", "put-metric-data", "--namespace", "App", "--metric-name", tag, "--value", "4", "--dimensions", "Name=Fn,Value=f")
        assertTrue(c.tree("/api/cloud/discover").any { it["profile"].asString() == "sso$tag" && it["sso"].asBoolean() })
        assertEquals(502, c.post("/api/cloud/connections") { json(mapOf("profile" to "sso$tag")) }.status.value)
        assertTrue(c.send("/api/cloud/sign-in", mapOf("profile" to "sso$tag"))["signedIn"].asBoolean())
        val id = c.send("/api/cloud/connections", mapOf("name" to "Dev", "profile" to "dev"))["id"].asString()
        assertEquals("eu-west-1", c.tree("/api/cloud/connections").first { it["id"].asString() == id }["regions"][0].asString())
        assertTrue(c.send("/api/cloud/connections/check", mapOf("id" to id))["ok"].asBoolean())
        assertTrue(c.tree("/api/cloud/inventory?id=$id")["resources"].any { it["name"].asString() == tag })
        assertTrue(c.tree("/api/cloud/inventory?id=$id&service=s3&cached=true")["cached"].asBoolean())
        val metric = c.send("/api/cloud/metrics", mapOf("id" to id, "namespace" to "App", "metric" to tag, "dimensions" to mapOf("Fn" to "f"), "stat" to "Sum"))
        assertEquals(4.0, metric["points"][0]["value"].asDouble())
        assertEquals("boom $tag", c.send("/api/cloud/logs", mapOf("id" to id, "group" to tag, "filter" to "boom"))[0]["message"].asString())
        assertTrue(c.send("/api/cloud/breakdown", mapOf("id" to id, "from" to "2020-01-01", "to" to "2030-01-01"))["costs"].size() > 0)
        assertEquals("state/", c.send("/api/cloud/browse", mapOf("id" to id, "bucket" to tag))["objects"][0]["key"].asString())
        assertTrue(tag in c.send("/api/cloud/read", mapOf("id" to id, "bucket" to tag, "key" to "state/tf.json"))["text"].asString())
        assertEquals(tag, app.cloud.terraformState(TerraformStateRequest(id = id, bucket = tag, key = "state/tf.json")).resources[0].attributes["bucket"])
        val (from, to) = Instant.now().minusSeconds(60) to Instant.now().plusSeconds(5)
        aws("xray", "put-trace-segments", "--trace-segment-documents", """{"trace_id":"1-$tag","id":"a","name":"api$tag","start_time":${from.epochSecond + 30}}""",
            """{"trace_id":"1-$tag","id":"b","parent_id":"a","name":"db","start_time":${from.epochSecond + 30}}""")
        val xray = app.cloud.xray(id)
        assertEquals(2, xray.traces(null, xray.traceSummaries(null, from, to, "api$tag", null).ids).traces.single().segments.size)
        assertEquals(listOf("db"), xray.serviceGraph(null, from, to).first { it.name == "api$tag" }.calls)
        assertEquals("xray get-service-graph", c.tree("/api/cloud/activity?limit=1")[0]["action"].asString())
        c.send("/api/cloud/connections/remove", mapOf("id" to id))
        assertEquals(404, c.post("/api/cloud/connections/check") { json(mapOf("id" to id)) }.status.value)
    }

    @Test
    fun `cloud boards are kept, read and watched`() = served { c ->
        aws("cloudwatch", "put-metric-data", "--namespace", "AWS/Lambda", "--metric-name", "Errors", "--value", "2", "--dimensions", "Name=FunctionName,Value=$tag")
        val id = c.send("/api/cloud/connections", mapOf("profile" to "dev"))["id"].asString()
        val panels = c.tree("/api/cloud/boards/templates?connection=$id&service=lambda&resources=$tag")
        assertEquals("$tag logs", panels[3]["title"].asString())
        val board = "/api/cloud/boards/" + c.send("/api/cloud/boards?root=/r", mapOf("name" to "Ops", "panels" to listOf(panels[1])))["id"].asString()
        val panel = c.send("$board/panels?root=/r", panels[3])["panels"][1]["id"].asString()
        c.patch("$board/panels/$panel?root=/r") { json(mapOf("title" to "Logs")) }
        c.send("$board/layout?root=/r", mapOf("places" to listOf(mapOf("id" to panel, "x" to 3))))
        val read = c.send("$board/read?root=/r", mapOf("window" to 600_000))["panels"]
        assertEquals(2.0, read[0]["data"]["points"][0]["value"].asDouble())
        assertTrue("log group" in read[1]["error"].asString())
        c.webSocket("$board/live?root=/r") { assertEquals("Logs", incoming.next()["read"]["panels"][1]["title"].asString()) }
        assertTrue(c.delete("$board?root=/r").bodyAsText().contains("deleted"))
        assertEquals(404, c.get("$board?root=/r").status.value)
    }

    @Test
    fun `kube contexts from EKS, described, logged and watched`() = served { c ->
        aws("eks", "create-cluster", "--name", tag)
        val context = c.send("/api/cloud/kube/eks", mapOf("cluster" to tag, "region" to "eu-west-1", "profile" to "dev")).first { it["name"].asString().endsWith("/$tag") }
        assertEquals("dev", context["suggestedProfile"].asString())
        val ctx = context["name"].asString()
        cli(System.getenv("WTFCODE_KUBECTL"), "--context", ctx, "run", "web", "--image=web:1", "-n", "shop", "--", "sh", "-c", "echo one; echo two")
        assertTrue("web:1" in c.send("/api/cloud/kube/describe", mapOf("context" to ctx, "name" to "web", "namespace" to "shop"))["text"].asString())
        assertEquals("two", c.send("/api/cloud/kube/logs", mapOf("context" to ctx, "namespace" to "shop", "pod" to "web", "container" to "web", "tail" to 1))[0]["text"].asString())
        c.webSocket("/api/cloud/kube/logs/stream?context=$ctx&namespace=shop&pod=web&container=web") {
            assertEquals("start", incoming.next()["type"].asString())
            assertEquals(listOf(0, 4), List(2) { incoming.next()["page"]["events"][0]["cursor"].asInt() })
            assertEquals("end", incoming.next()["type"].asString())
        }
        c.webSocket("/api/cloud/kube/watch?context=$ctx&kind=pods&namespace=shop") { assertEquals("Succeeded", incoming.next()["list"][0]["status"].asString()) }
    }

    @Test
    fun `docker containers are listed, watched and followed`() = served { c ->
        cli("docker", "run", "-d", "--name", tag, "alpine", "echo", "hello")
        assertTrue(c.tree("/api/docker/containers")["containers"].any { it["name"].asString() == tag })
        c.webSocket("/api/docker/watch") { assertTrue(incoming.next()["inventory"]["available"].asBoolean()) }
        c.webSocket("/api/docker/logs/stream?id=$tag") { assertEquals("hello\n", List(2) { incoming.next() }[1]["page"]["events"][0]["text"].asString()) }
        cli("docker", "rm", tag)
        c.webSocket("/api/docker/logs/stream?id=$tag") { assertEquals("stderr", List(2) { incoming.next() }[1]["page"]["events"][0]["stream"].asString()) }
    }

    @Test
    fun `slack is connected, watched, read and briefed`() = served { c ->
        assertEquals(401, c.post("/api/slack/connect") { json(mapOf("token" to "bad")) }.status.value)
        assertTrue(c.send("/api/slack/connect", mapOf("token" to "xoxp-me"))["connected"].asBoolean())
        val channel = slackPost("conversations.create", "name" to tag)["channel"]["id"].asString()
        val ts = slackPost("chat.postMessage", "channel" to channel, "text" to "deploy+is+red")["ts"].asString()
        slackPost("chat.postMessage", "channel" to channel, "text" to "on+it", "thread_ts" to ts)
        assertTrue(c.tree("/api/slack/channels").any { it["name"].asString() == tag })
        c.send("/api/slack/settings", mapOf("channels" to listOf(channel), "keywords" to listOf("deploy")))
        val inbox = c.tree("/api/slack/inbox?refresh=true")["items"]
        assertEquals("deploy is red", inbox.single()["text"].asString())
        assertEquals("on it", c.tree("/api/slack/conversation?channel=$channel&thread=$ts")["messages"][1]["text"].asString())
        assertEquals(2, c.tree("/api/slack/conversation/saved?channel=$channel&thread=$ts")["messages"].size())
        assertTrue(c.send("/api/slack/conversation/brief", mapOf("channel" to channel, "thread" to ts))["text"].asString().isNotBlank())
        assertEquals(1, c.send("/api/slack/brief", mapOf("readAt" to 5, "items" to inbox))["count"].asInt())
        assertEquals(5, c.tree("/api/slack/status")["seenAt"].asInt())
    }

    @Test
    fun `postgres connections, queries, agent and index advisor`() = served { c ->
        assumeTrue(runCatching { Socket("127.0.0.1", 5432).close() }.isSuccess, "PostgreSQL is not running here")
        val url = "postgres://wtfcode:wtfcode@127.0.0.1:5432/wtfcode"
        val id = c.send("/api/database/connections", c.send("/api/database/parse", mapOf("url" to url)))["id"].asString()
        val conn = "/api/database/connections/$id"
        assertTrue(c.send("/api/database/connections/check", mapOf("id" to id))["ok"].asBoolean())
        fun sql(text: String, vararg params: Any, tx: Boolean = false) = mapOf("connection" to id, "sql" to text, "params" to params.toList(), "pageSize" to 1, "transaction" to tx)
        c.send("/api/database/queries/${c.send("/api/database/queries", sql("create table $tag (id int, name text)", tx = true))["id"].asString()}/commit")
        c.send("/api/database/queries", sql("insert into $tag select g, 'n' || g from generate_series(1, 2000) g"))
        val page = c.send("/api/database/queries", sql("select name from $tag where id > ? order by id", 1998))
        assertEquals("n2000", c.send("/api/database/queries/${page["id"].asString()}/next")["rows"][0][0].asString())
        val undo = c.send("/api/database/queries", sql("delete from $tag", tx = true))["id"].asString()
        c.send("/api/database/queries/$undo/rollback")
        assertTrue(c.tree("$conn/objects").any { it["name"].asString() == tag })
        assertEquals(2, c.tree("$conn/table?name=$tag")["columns"].size())
        val asked = c.post("$conn/ask") { json(mapOf("question" to """TOOL query {"sql":"select count(*) from $tag"}""")) }.bodyAsText()
        assertEquals(listOf("start", "query", "answer", "done"), events(asked))
        assertTrue("2000" in asked)
        val run = c.send("$conn/indexes/review")["run"].asString()
        assertEquals("answer", events(c.post("$conn/indexes/reviews/$run").bodyAsText()).last())
        val measure = c.send("$conn/indexes/measure", mapOf("table" to tag, "columns" to listOf("id"), "query" to "select * from $tag where id = 7"))
        assertTrue(measure["after"].asDouble() < measure["before"].asDouble() && measure["used"].asBoolean())
        c.delete(conn)
        assertEquals(404, c.post("/api/database/queries/$undo/next").status.value)
    }

    @Test
    fun `mariadb connections, queries, objects and table`() = served { c ->
        assumeTrue(runCatching { Socket("127.0.0.1", 3306).close() }.isSuccess, "MariaDB is not running here")
        val id = c.send("/api/database/connections", c.send("/api/database/parse", mapOf("url" to "mysql://wtfcode:wtfcode@127.0.0.1/wtfcode")))["id"].asString()
        val conn = "/api/database/connections/$id"
        assertTrue(c.send("/api/database/connections/check", mapOf("id" to id))["ok"].asBoolean())
        fun sql(text: String, vararg params: Any) = mapOf("connection" to id, "sql" to text, "params" to params.toList(), "pageSize" to 1)
        c.send("/api/database/queries", sql("create table $tag (id int primary key, name text)"))
        c.send("/api/database/queries", sql("insert into $tag values (?, ?), (?, ?)", 1, "a", 2, "b"))
        val page = c.send("/api/database/queries", sql("select name from $tag order by id"))
        assertEquals("b", c.send("/api/database/queries/${page["id"].asString()}/next")["rows"][0][0].asString())
        assertTrue(c.tree("$conn/objects").any { it["name"].asString() == tag })
        assertEquals("id", c.tree("$conn/table?name=$tag")["primaryKey"][0].asString())
    }

    @Test
    fun `redis keys are browsed and commanded`() = served { c ->
        assumeTrue(runCatching { Socket("127.0.0.1", 6379).close() }.isSuccess, "Redis is not running here")
        val id = c.send("/api/database/connections", c.send("/api/database/parse", mapOf("url" to "redis://127.0.0.1:6379")))["id"].asString()
        val path = "/api/database/connections/$id/redis"
        assertEquals("OK", c.send("$path/command", mapOf("command" to "SET $tag \"a b\""))["reply"].asString())
        assertEquals("string", c.tree("$path/keys?pattern=$tag")["keys"][0]["type"].asString())
        assertEquals("a b", c.tree("$path/key?name=$tag")["value"].asString())
        assertEquals("DATABASE_ERROR", c.send("$path/command", mapOf("command" to "NOPE"))["code"].asString())
    }
}
