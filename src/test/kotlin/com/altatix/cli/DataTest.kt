package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient as Http
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import tools.jackson.databind.JsonNode

class DataTest {
    private val data = Files.createTempDirectory("wtfcode-data")
    private val stubs = listOf("llm.py", "slack.py").map { stub ->
        val port = ServerSocket(0).use { it.localPort }
        port to ProcessBuilder("python3", "stubs/$stub", "--port", "$port").redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }
    }
    private val slack = "http://127.0.0.1:${stubs[1].first}/api"
    private val tag = "t${System.nanoTime()}"

    @AfterTest
    fun stop() = stubs.forEach { it.second.destroy() }

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        System.setProperty("wtfcode.slack.api", slack)
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        client.send("/api/ai/settings", mapOf("provider" to "ollama", "endpoint" to "http://127.0.0.1:${stubs[0].first}", "model" to "stub-echo"))
        test(client)
    }

    private fun HttpRequestBuilder.json(body: Any) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }
    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())
    private suspend fun HttpClient.send(path: String, body: Any = emptyMap<String, Any>()): JsonNode = Json.mapper.readTree(post(path) { json(body) }.bodyAsText())
    private fun events(path: String, sse: String) = sse.lines().filter { it.startsWith("event: ") }.map { it.removePrefix("event: ") }

    // Writes to Slack as another member of the workspace would.
    private fun post(method: String, vararg params: Pair<String, String>) = Json.mapper.readTree(Http.newHttpClient().send(
        HttpRequest.newBuilder(URI("$slack/$method")).header("Authorization", "Bearer xoxp-other")
            .POST(HttpRequest.BodyPublishers.ofString(params.joinToString("&") { "${it.first}=${it.second}" })).build(),
        HttpResponse.BodyHandlers.ofString()).body())

    @Test
    fun `slack is connected, watched, read and briefed`() = served { client ->
        assertEquals(401, client.post("/api/slack/connect") { json(mapOf("token" to "bad")) }.status.value)
        assertTrue(client.send("/api/slack/connect", mapOf("token" to "xoxp-me"))["connected"].asBoolean())
        val channel = post("conversations.create", "name" to tag)["channel"]["id"].asString()
        val ts = post("chat.postMessage", "channel" to channel, "text" to "deploy+is+red")["ts"].asString()
        post("chat.postMessage", "channel" to channel, "text" to "on+it", "thread_ts" to ts)
        assertTrue(client.tree("/api/slack/channels").any { it["name"].asString() == tag })
        client.send("/api/slack/settings", mapOf("channels" to listOf(channel), "keywords" to listOf("deploy")))
        val inbox = client.tree("/api/slack/inbox?refresh=true")["items"]
        assertEquals(listOf("deploy is red"), inbox.values().map { it["text"].asString() })
        assertEquals("on it", client.tree("/api/slack/conversation?channel=$channel&thread=$ts")["messages"][1]["text"].asString())
        assertEquals(2, client.tree("/api/slack/conversation/saved?channel=$channel&thread=$ts")["messages"].size())
        assertTrue(client.send("/api/slack/conversation/brief", mapOf("channel" to channel, "thread" to ts))["text"].asString().isNotBlank())
        assertEquals(1, client.send("/api/slack/brief", mapOf("readAt" to 5, "items" to inbox))["count"].asInt())
        assertEquals(5, client.tree("/api/slack/status")["seenAt"].asInt())
    }

    @Test
    fun `postgres connections, queries, agent and index advisor`() = served { client ->
        assumeTrue(runCatching { Socket("127.0.0.1", 5432).close() }.isSuccess, "PostgreSQL is not running here")
        val url = "postgres://wtfcode:wtfcode@127.0.0.1:5432/wtfcode"
        val id = client.send("/api/database/connections", client.send("/api/database/parse", mapOf("url" to url)))["id"].asString()
        assertTrue(client.send("/api/database/connections/check", mapOf("id" to id))["ok"].asBoolean())
        fun sql(text: String, vararg params: Any, tx: Boolean = false) =
            mapOf("connection" to id, "sql" to text, "params" to params.toList(), "pageSize" to 1, "transaction" to tx)
        val create = client.send("/api/database/queries", sql("create table $tag (id int, name text)", tx = true))
        assertTrue(client.send("/api/database/queries/${create["id"].asString()}/commit")["committed"].asBoolean())
        client.send("/api/database/queries", sql("insert into $tag select g, 'n' || g from generate_series(1, 2000) g"))
        val page = client.send("/api/database/queries", sql("select name from $tag where id > ? order by id", 1998))
        assertEquals("n2000", client.send("/api/database/queries/${page["id"].asString()}/next")["rows"][0][0].asString())
        val undo = client.send("/api/database/queries", sql("delete from $tag", tx = true))["id"].asString()
        client.send("/api/database/queries/$undo/rollback")
        assertTrue(client.tree("/api/database/connections/$id/objects").any { it["name"].asString() == tag })
        assertEquals(listOf("id", "name"), client.tree("/api/database/connections/$id/table?name=$tag")["columns"].values().map { it["name"].asString() })
        val asked = client.post("/api/database/connections/$id/ask") { json(mapOf("question" to """TOOL query {"sql":"select count(*) from $tag"}""")) }.bodyAsText()
        assertEquals(listOf("start", "query", "answer", "done"), events("", asked))
        assertTrue("2000" in asked)
        val run = client.send("/api/database/connections/$id/indexes/review")["run"].asString()
        assertEquals("answer", events("", client.post("/api/database/connections/$id/indexes/reviews/$run").bodyAsText()).last())
        val measure = client.send("/api/database/connections/$id/indexes/measure", mapOf("table" to tag, "columns" to listOf("id"), "query" to "select * from $tag where id = 7"))
        assertTrue(measure["after"].asDouble() < measure["before"].asDouble() && measure["used"].asBoolean())
        assertTrue(client.delete("/api/database/connections/$id").bodyAsText().contains("deleted"))
        assertEquals(404, client.post("/api/database/queries/$undo/next").status.value)
    }

    @Test
    fun `redis keys are browsed and commanded`() = served { client ->
        assumeTrue(runCatching { Socket("127.0.0.1", 6379).close() }.isSuccess, "Redis is not running here")
        val id = client.send("/api/database/connections", client.send("/api/database/parse", mapOf("url" to "redis://127.0.0.1:6379")))["id"].asString()
        assertEquals("OK", client.send("/api/database/connections/$id/redis/command", mapOf("command" to "SET $tag \"a b\""))["reply"].asString())
        assertEquals("string", client.tree("/api/database/connections/$id/redis/keys?pattern=$tag")["keys"][0]["type"].asString())
        assertEquals("a b", client.tree("/api/database/connections/$id/redis/key?name=$tag")["value"].asString())
        assertEquals("DATABASE_ERROR", client.send("/api/database/connections/$id/redis/command", mapOf("command" to "NOPE"))["code"].asString())
    }
}
