package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.client.request.cloud.TerraformStateRequest
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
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
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.ReceiveChannel
import tools.jackson.databind.JsonNode

class ConnectTest {
    private val data = Files.createTempDirectory("wtfcode-connect")
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    private val tag = "t${System.nanoTime()}"

    init {
        Files.writeString(Path.of(System.getenv("AWS_CONFIG_FILE")), "[profile dev]\nregion = eu-west-1\n[profile sso$tag]\nsso_start_url = https://sso.example\n")
    }

    // Fills the stand-in account or cluster as a person would, with their own CLIs.
    private fun cli(vararg args: String) =
        ProcessBuilder(*args).redirectErrorStream(true).start().also { check(it.waitFor() == 0) { it.inputStream.readAllBytes().decodeToString() } }

    private fun aws(vararg args: String) = cli(System.getenv("WTFCODE_AWS"), *args, "--profile", "dev", "--region", "eu-west-1")

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        test(createClient { install(WebSockets) })
    }

    private suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())
    private suspend fun HttpClient.tree(path: String) = get(path).tree()
    private suspend fun HttpClient.send(path: String, body: Any, patch: Boolean = false) =
        (if (patch) patch(path) { json(body) } else post(path) { json(body) }).tree()
    private fun io.ktor.client.request.HttpRequestBuilder.json(body: Any) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }
    private suspend fun ReceiveChannel<Frame>.next(): JsonNode = Json.mapper.readTree((receive() as Frame.Text).readText())

    @Test
    fun `cloud connections sign in and read the account`() = served { client ->
        aws("s3api", "create-bucket", "--bucket", tag)
        val body = Files.writeString(Files.createTempFile(data, "o", ".txt"), """{"version":4,"resources":[{"type":"aws_s3_bucket","name":"b","instances":[{"attributes":{"bucket":"$tag"}}]}]}""")
        aws("s3api", "put-object", "--bucket", tag, "--key", "state/tf.json", "--body", body.toString())
        aws("logs", "put-log-events", "--log-group-name", tag, "--log-stream-name", "s", "--log-events", """[{"timestamp":${System.currentTimeMillis()},"message":"boom $tag"}]""")
        aws("cloudwatch", "put-metric-data", "--namespace", "App", "--metric-name", tag, "--value", "4", "--dimensions", "Name=Fn,Value=f")
        assertTrue(client.tree("/api/cloud/discover").any { it["profile"].asString() == "sso$tag" && it["sso"].asBoolean() })
        assertEquals(502, client.post("/api/cloud/connections") { json(mapOf("profile" to "sso$tag")) }.status.value)
        assertTrue(client.send("/api/cloud/sign-in", mapOf("profile" to "sso$tag"))["signedIn"].asBoolean())
        val id = client.send("/api/cloud/connections", mapOf("name" to "Dev", "profile" to "dev"))["id"].asString()
        assertEquals(listOf("eu-west-1"), client.tree("/api/cloud/connections").first { it["id"].asString() == id }["regions"].values().map { it.asString() })
        assertTrue(client.send("/api/cloud/connections/check", mapOf("id" to id))["ok"].asBoolean())
        assertTrue(client.tree("/api/cloud/inventory?id=$id").path("resources").any { it["name"].asString() == tag })
        assertTrue(client.tree("/api/cloud/inventory?id=$id&service=s3&cached=true")["cached"].asBoolean())
        val metric = client.send("/api/cloud/metrics", mapOf("id" to id, "namespace" to "App", "metric" to tag, "dimensions" to mapOf("Fn" to "f"), "stat" to "Sum"))
        assertEquals(4.0, metric["points"][0]["value"].asDouble())
        assertEquals("boom $tag", client.send("/api/cloud/logs", mapOf("id" to id, "group" to tag, "filter" to "boom"))[0]["message"].asString())
        assertTrue(client.send("/api/cloud/breakdown", mapOf("id" to id, "from" to "2020-01-01", "to" to "2030-01-01"))["costs"].size() > 0)
        assertEquals("state/", client.send("/api/cloud/browse", mapOf("id" to id, "bucket" to tag))["objects"][0]["key"].asString())
        assertTrue(tag in client.send("/api/cloud/read", mapOf("id" to id, "bucket" to tag, "key" to "state/tf.json"))["text"].asString())
        assertEquals(tag, app.cloud.terraformState(TerraformStateRequest(id = id, bucket = tag, key = "state/tf.json")).resources[0].attributes["bucket"])
        val xray = app.cloud.xray(id).traceSummaries(null, Instant.now().minusSeconds(60), Instant.now(), null, null)
        assertEquals(emptyList<String>(), xray.ids)
        assertEquals("xray get-trace-summaries", client.tree("/api/cloud/activity?limit=1")[0]["action"].asString())
        assertEquals(0, client.send("/api/cloud/connections/remove", mapOf("id" to id)).count { it["id"].asString() == id })
        assertEquals(404, client.post("/api/cloud/connections/check") { json(mapOf("id" to id)) }.status.value)
    }

    @Test
    fun `cloud boards are kept, read and watched`() = served { client ->
        aws("cloudwatch", "put-metric-data", "--namespace", "AWS/Lambda", "--metric-name", "Errors", "--value", "2", "--dimensions", "Name=FunctionName,Value=$tag")
        val id = client.send("/api/cloud/connections", mapOf("profile" to "dev"))["id"].asString()
        val panels = client.tree("/api/cloud/boards/templates?connection=$id&service=lambda&resources=$tag")
        assertEquals(listOf("$tag Invocations", "$tag Errors", "$tag Duration", "$tag logs"), panels.values().map { it["title"].asString() })
        val board = client.send("/api/cloud/boards?root=/r", mapOf("name" to "Ops", "panels" to listOf(panels[1])))
        val b = board["id"].asString()
        val panel = client.send("/api/cloud/boards/$b/panels?root=/r", panels[3])["panels"][1]["id"].asString()
        client.send("/api/cloud/boards/$b/panels/$panel?root=/r", mapOf("title" to "Logs"), patch = true)
        client.send("/api/cloud/boards/$b/layout?root=/r", mapOf("places" to listOf(mapOf("id" to panel, "x" to 3))))
        val read = client.send("/api/cloud/boards/$b/read?root=/r", mapOf("window" to 600_000))["panels"]
        assertEquals(2.0, read[0]["data"]["points"][0]["value"].asDouble())
        assertTrue("log group" in read[1]["error"].asString())
        client.webSocket("/api/cloud/boards/$b/live?root=/r") { assertEquals("Logs", incoming.next()["read"]["panels"][1]["title"].asString()) }
        assertEquals(1, client.tree("/api/cloud/boards?root=/r").size())
        assertTrue(client.delete("/api/cloud/boards/$b?root=/r").tree()["deleted"].asBoolean())
        assertEquals(404, client.get("/api/cloud/boards/$b?root=/r").status.value)
    }

    @Test
    fun `kube contexts from EKS, described, logged and watched`() = served { client ->
        aws("eks", "create-cluster", "--name", tag)
        val context = client.send("/api/cloud/kube/eks", mapOf("cluster" to tag, "region" to "eu-west-1", "profile" to "dev"))
            .first { it["name"].asString().endsWith("/$tag") }
        assertEquals("dev", context["suggestedProfile"].asString())
        val ctx = context["name"].asString()
        cli(System.getenv("WTFCODE_KUBECTL"), "--context", ctx, "run", "web", "--image=web:1", "-n", "shop", "--", "sh", "-c", "echo one; echo two")
        assertTrue("web:1" in client.send("/api/cloud/kube/describe", mapOf("context" to ctx, "name" to "web", "namespace" to "shop"))["text"].asString())
        val logs = client.send("/api/cloud/kube/logs", mapOf("context" to ctx, "namespace" to "shop", "pod" to "web", "container" to "web", "tail" to 1))
        assertEquals("two", logs[0]["text"].asString())
        client.webSocket("/api/cloud/kube/logs/stream?context=$ctx&namespace=shop&pod=web&container=web") {
            assertEquals("start", incoming.next()["type"].asString())
            assertEquals(listOf(0, 4), incoming.next()["page"]["events"].values().map { it["cursor"].asInt() } + incoming.next()["page"]["events"].values().map { it["cursor"].asInt() })
            assertEquals("end", incoming.next()["type"].asString())
        }
        client.webSocket("/api/cloud/kube/watch?context=$ctx&kind=pods&namespace=shop") {
            assertEquals("Succeeded", incoming.next()["list"][0]["status"].asString())
        }
    }

    @Test
    fun `docker containers are listed, watched and followed`() = served { client ->
        cli("docker", "run", "-d", "--name", tag, "alpine", "echo", "hello")
        assertTrue(client.tree("/api/docker/containers")["containers"].any { it["name"].asString() == tag })
        client.webSocket("/api/docker/watch") { assertTrue(incoming.next()["inventory"]["available"].asBoolean()) }
        client.webSocket("/api/docker/logs/stream?id=$tag") {
            assertEquals("start", incoming.next()["type"].asString())
            assertEquals("hello\n", incoming.next()["page"]["events"][0]["text"].asString())
        }
        cli("docker", "rm", tag)
        client.webSocket("/api/docker/logs/stream?id=$tag") {
            incoming.next()
            assertEquals("stderr", incoming.next()["page"]["events"][0]["stream"].asString())
        }
    }
}
