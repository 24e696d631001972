/*
 * Drives one pytest run end to end through the HTTP and WebSocket API. A folder holding one
 * passing and one failing test is opened, and its profile and cases are discovered. A run is
 * started while a watch socket is open, and the attempt is then polled from history until it ends.
 * The failing case is rerun on its own and its log is read.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class UnitTestsTest {
    private val data: Path = Files.createTempDirectory("wtfcode-data")
    private val folder: Path = Files.createTempDirectory("wtfcode-tests")
    /**
     * One app serves every request in the test, so attempts started earlier stay in its history.
     */
    private val app = App(data, 8769, license = LicenseGate(data, localBuild = true))

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: String = "{}"): JsonNode =
        Json.mapper.readTree(post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())

    /**
     * Polls history up to 300 times at 100 ms intervals, about 30 seconds, and returns the attempt
     * once its state is anything but running. first throws if the id is absent from history.
     * Thread.sleep blocks the coroutine's thread between polls.
     */
    private suspend fun HttpClient.ended(id: String): JsonNode {
        repeat(300) {
            tree("/api/unit-tests/history?root=$folder").values().first { it["id"].asString() == id }.let { if (it["state"].asString() != "running") return it }
            Thread.sleep(100)
        }
        throw AssertionError("attempt $id never ended")
    }

    @Test
    fun `a pytest suite runs, its failures rerun, with history and log`() = testApplication {
        application { app.install(this) }
        val client = createClient { install(WebSockets) }
        // One passing and one failing case, so the run ends as failed and the rerun has exactly
        // one case to repeat.
        Files.writeString(folder.resolve("test_math.py"), "def test_adds():\n    assert 1 + 1 == 2\n\ndef test_breaks():\n    assert 1 + 1 == 3\n")
        // The unit-test endpoints answer only for the opened root, and the 409 check at the end
        // relies on this.
        client.postJson("/api/open", """{"path":"$folder"}""")
        val profile = client.tree("/api/unit-tests/profiles?root=$folder")[0]
        assertEquals("pytest", profile["tool"].asString())
        // Cases are listed in source order.
        assertEquals(listOf("test_adds", "test_breaks"), client.tree("/api/unit-tests/file?root=$folder&file=test_math.py")[0]["cases"].values().map { it.asString() })
        assertTrue(client.postJson("/api/unit-tests/health?root=$folder")[0]["ready"].asBoolean())
        lateinit var first: String
        // The run is started inside the socket block so that its attempt message is the first
        // frame the watcher receives.
        client.webSocket("/api/unit-tests/watch?root=$folder") {
            first = client.postJson("/api/unit-tests/run?root=$folder", profile.toString())["id"].asString()
            assertEquals("attempt", Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["type"].asString())
        }
        val ended = client.ended(first)
        assertEquals("failed", ended["state"].asString())
        // Statuses follow the order of the cases in the file.
        assertEquals(listOf("PASSED", "FAILED"), ended["cases"].values().map { it["status"].asString() })
        // The rerun gets its own attempt id and repeats only the failed cases of the given
        // attempt.
        val again = client.postJson("/api/unit-tests/rerun-failed?root=$folder&id=$first")["id"].asString()
        assertEquals(listOf("test_breaks"), client.ended(again)["cases"].values().map { it["name"].asString() })
        // The log is pytest's output, whose summary counts the one failure.
        assertTrue(client.tree("/api/unit-tests/log?root=$folder&id=$again")["text"].asString().contains("1 failed"))
        // A root other than the open folder is refused with 409.
        assertEquals(409, client.get("/api/unit-tests/history?root=/elsewhere").status.value)
    }
}
