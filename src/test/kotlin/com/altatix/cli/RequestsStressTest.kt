/*
 * Tests the request runner and the stress tool against a small local HTTP site, with the AI
 * settings pointed at a stub model. `site` stands in for the user's app. Its /items answers 200
 * only to the bearer token that /login hands out, so a request succeeds only when a token was
 * taken and passed on. `served` runs the App in Ktor's test host, and `postJson` and `tree` send
 * requests and parse replies for every test. `stop` shuts down the site and the stub's process
 * after each test.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RequestsStressTest {
    private val data = Files.createTempDirectory("wtfcode-data")
    private val app = App(data, 8768, license = LicenseGate(data, localBuild = true))

    // The user's app: /login hands out a token, /items answers with the header it was sent.
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/login") { it.answer(200, """{"token":"t-42"}""") }
        createContext("/items") { it.answer(if (it.requestHeaders.getFirst("Authorization") == "Bearer t-42") 200 else 401, "[]") }
        start()
    }
    private val base = "http://127.0.0.1:${site.address.port}"
    /**
     * The first value of the pair is the port the stub listens on, and the second is a process
     * that `stop` destroys.
     */
    private val llm = llmStub()

    @AfterTest
    fun stop() {
        site.stop(0)
        llm.second.destroy()
    }

    private fun com.sun.net.httpserver.HttpExchange.answer(status: Int, body: String) {
        sendResponseHeaders(status, body.length.toLong())
        responseBody.use { it.write(body.toByteArray()) }
    }

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        test(client)
    }

    /**
     * A String body is sent as it is. Anything else is written out as JSON.
     */
    private suspend fun HttpClient.postJson(path: String, body: Any): HttpResponse =
        post(path) { contentType(ContentType.Application.Json); setBody(body as? String ?: Json.write(body)) }

    /**
     * Sends a GET when there is no body, otherwise posts the body, and parses the reply as JSON
     * either way.
     */
    private suspend fun HttpClient.tree(path: String, body: Any? = null) =
        Json.mapper.readTree((if (body == null) get(path) else postJson(path, body)).bodyAsText())

    @Test
    fun `requests are drafted, sent and run with an environment, kept in history and reported`() = served { client ->
        client.postJson("/api/ai/settings", mapOf("provider" to "ollama", "endpoint" to "http://127.0.0.1:${llm.first}", "model" to "stub-echo"))
        val draft = client.tree("/api/requests/draft", mapOf("ask" to "GET /items as JSON", "baseUrl" to base))
        assertEquals("$base/items", draft["url"].asString())

        val env = client.tree("/api/requests/environments", mapOf("environments" to listOf(mapOf("name" to "local", "values" to mapOf("base" to base)))))[0]
        val id = env["id"].asString()
        assertTrue(base in client.tree("/api/requests/base-urls").toList().map { it.asString() })
        // `{{base}}` is filled in from the environment. Since no Authorization header is sent,
        // /items answers 401.
        val sent = client.tree("/api/requests/send", mapOf("url" to "{{base}}/items", "environment" to id))
        assertEquals(401, sent["status"].asInt())

        // The login takes the token that the next request signs in with.
        val run = mapOf("name" to "smoke", "environment" to id, "requests" to listOf(
            mapOf("method" to "POST", "url" to "{{base}}/login", "take" to mapOf("token" to "/token")),
            mapOf("url" to "{{base}}/items", "auth" to mapOf("type" to "bearer", "token" to "{{token}}")),
            mapOf("name" to "denied", "url" to "{{base}}/items", "expectStatus" to 200),
        ))
        val events = client.postJson("/api/requests/run", run).bodyAsText()
        assertEquals(3, Regex("event: request").findAll(events).count())
        val report = client.tree("/api/requests/runs")[0]
        assertEquals(listOf(true, true, false), report["results"].toList().map { it["passed"].asBoolean() })
        val junit = client.get("/api/requests/runs/${report["id"].asString()}/junit").bodyAsText()
        assertTrue("""tests="3" failures="1"""" in junit)
        // The taken token is kept on the environment until it is cleared.
        assertEquals("t-42", client.tree("/api/requests/environments")[0]["taken"]["token"].asString())
        assertEquals(0, client.tree("/api/requests/environments/clear", "{}")[0]["taken"].size())

        val history = client.tree("/api/requests/history")
        // Four history entries: the single send plus the three requests of the run. The entry
        // checked has the "[]" body that /items returns.
        assertEquals(4, history.size())
        assertEquals("[]", client.tree("/api/requests/history/${history[0]["id"].asString()}")["body"].asString())
        client.postJson("/api/requests/history/clear", "{}")
        assertEquals(0, client.tree("/api/requests/history").size())
        // After clearing the history, an old entry's id is answered 404.
        assertEquals(404, client.get("/api/requests/history/${history[0]["id"].asString()}").status.value)
    }

    @Test
    fun `collections are saved and go in and out as Postman files`() = served { client ->
        val postman = """{"info":{"name":"Shop"},"variable":[{"key":"base","value":"$base"}],
            "item":[{"name":"Folder","item":[{"name":"List","request":{"method":"GET","url":{"raw":"{{base}}/items"},
            "header":[{"key":"Accept","value":"application/json"}],"auth":{"type":"bearer","bearer":[{"key":"token","value":"x"}]}}}]}]}"""
        // Import lifts the request out of its Postman folder and reads the bearer token from the
        // `bearer` key list.
        val imported = client.tree("/api/requests/postman/import", postman)
        assertEquals("List", imported["requests"][0]["name"].asString())
        assertEquals("x", imported["requests"][0]["auth"]["token"].asString())
        client.tree("/api/requests/collections", mapOf("name" to "Mine"))
        assertEquals(listOf("Shop", "Mine"), client.tree("/api/requests/collections").toList().map { it["name"].asString() })

        val exported = client.tree("/api/requests/postman/export", mapOf("name" to "Shop", "requests" to imported["requests"], "variables" to mapOf("base" to base)))
        // Export keeps the `{{base}}` placeholder in the raw URL rather than the resolved address.
        assertEquals("{{base}}/items", exported["item"][0]["request"]["url"]["raw"].asString())
        val environment = client.tree("/api/requests/postman/export/environment", mapOf("name" to "local", "values" to mapOf("base" to base)))
        assertEquals("environment", environment["_postman_variable_scope"].asString())
        // A body with no Postman content is rejected with 400.
        assertEquals(400, client.postJson("/api/requests/postman/import", "{}").status.value)
    }

    @Test
    fun `a stress plan is saved and run against loopback only`() = served { client ->
        val load = mapOf("name" to "items", "users" to 2, "seconds" to 2, "requests" to listOf(mapOf("method" to "POST", "url" to "$base/login")))
        val plan = client.tree("/api/stress/plans", mapOf("name" to "Items", "run" to load))
        assertEquals(listOf("Items"), client.tree("/api/stress/plans").toList().map { it["name"].asString() })
        assertEquals(true, client.tree("/api/stress/engine")["loopbackOnly"].asBoolean())
        assertEquals("$base/login", client.tree("/api/stress/targets", load)[0]["url"].asString())
        client.postJson("/api/stress/desk", mapOf("plan" to plan))

        // A run streams `tick` events and ends with `done`. Its stats then show requests sent and
        // none failed.
        val events = client.postJson("/api/stress/run", load).bodyAsText()
        assertTrue("event: tick" in events && "event: done" in events)
        val run = client.tree("/api/stress/runs")[0]
        assertTrue(run["stats"]["sent"].asInt() > 0)
        assertEquals(0, run["stats"]["failed"].asInt())

        // The plan is copied with its one request aimed at a non-loopback address. `targets`
        // refuses it with 403, and the run stream reports it as not a loopback host.
        val away = load + ("requests" to listOf(mapOf("url" to "http://192.0.2.1/")))
        assertEquals(403, client.postJson("/api/stress/targets", away).status.value)
        assertTrue("not a loopback host" in client.postJson("/api/stress/run", away).bodyAsText())
        // A plan with no requests is rejected with 400.
        assertEquals(400, client.postJson("/api/stress/targets", load + ("requests" to emptyList<Any>())).status.value)
        client.postJson("/api/stress/plans/delete?id=${plan["id"].asString()}", "{}")
        client.postJson("/api/stress/runs/clear", "{}")
        assertEquals(0, client.tree("/api/stress/plans").size() + client.tree("/api/stress/runs").size())
        // Deleting a plan id that does not exist gives 404.
        assertEquals(404, client.postJson("/api/stress/plans/delete?id=gone", "{}").status.value)
    }
}
