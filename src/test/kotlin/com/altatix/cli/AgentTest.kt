/*
 * Exercises the coding-agent and replay routes of App end to end in a Ktor test application. Each
 * test opens a temp folder holding main.py and points the agent provider at the script
 * stubs/agent.py, with an environment variable that sends its config to a temp home that also
 * serves as the replay source. Turns are posted to /api/agent/send and their server-sent events
 * are parsed. A message line starting with RUN makes the script run that shell command as a tool.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class AgentTest {
    private val data = Files.createTempDirectory("wtfcode-agent")
    private val home = Files.createTempDirectory("wtfcode-claude")
    private val folder = Files.createTempDirectory("wtfcode-work").also { Files.writeString(it.resolve("main.py"), "def main():\n    print(1)\n") }
    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs.
     */
    private val stub = Path.of("stubs/agent.py").toAbsolutePath().toString()

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        client.postJson("/api/open", mapOf("path" to "$folder"))
        // The env entry sends the script's config to [home], which the next call also names as the
        // replay source, so turns made here are found as recordings.
        client.postJson("/api/agent/launch", mapOf("provider" to "claude-code", "command" to stub, "env" to mapOf("CLAUDE_CONFIG_DIR" to "$home")))
        client.postJson("/api/replay/settings", mapOf("source" to "$home"))
        test(client)
    }

    private suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: Any) =
        post(path) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }

    /** The (id, type, data) of each event of an SSE body. */
    private fun events(sse: String) = sse.split("\n\n").filter { "event: " in it }.map { block ->
        val fields = block.lines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // The id is left null when a block has none; event and data must be present, each on one
        // line, or getValue throws.
        Triple(fields["id"], fields.getValue("event"), Json.mapper.readTree(fields.getValue("data")))
    }

    private suspend fun ByteReadChannel.data(event: String): JsonNode {
        // Consumes the stream up to the named event, so calls must ask for events in the order
        // they are sent; the data line is taken to follow the event line directly.
        while (readUTF8Line() != "event: $event") Unit
        return Json.mapper.readTree(readUTF8Line()!!.removePrefix("data: "))
    }

    /**
     * Bypassing permissions by default lets RUN commands go ahead without an approval, unlike the
     * send in the approval test.
     */
    private suspend fun HttpClient.turn(message: String, extra: Map<String, String> = mapOf("mode" to "bypassPermissions")) =
        events(postJson("/api/agent/send", mapOf("message" to message) + extra).bodyAsText())

    @Test
    fun `the launch configuration names the CLI, which is found and checked`() = served { client ->
        val claude = client.get("/api/agent/providers?fresh=1").tree().first { it["provider"].asString() == "claude-code" }
        // The provider is looked up with fresh=1 and must be found, with a version string that
        // comes from the script.
        assertTrue(claude["found"].asBoolean() && "stand-in" in claude["version"].asString())
        assertEquals(stub, client.get("/api/agent/launch").tree().first { it["provider"].asString() == "claude-code" }["command"].asString())
        for (path in listOf("health", "mcp", "sessions")) assertEquals(200, client.get("/api/agent/$path").status.value)
        assertTrue(client.postJson("/api/agent/restart", mapOf("provider" to "claude-code")).tree()["found"].asBoolean())
        // Pointing the command at a path that does not exist makes the next send answer 503.
        client.postJson("/api/agent/launch", mapOf("provider" to "claude-code", "command" to "$folder/missing"))
        assertEquals(503, client.postJson("/api/agent/send", mapOf("message" to "hi")).status.value)
    }

    @Test
    fun `a turn runs the CLI, streams its events and resumes after any of them`() = served { client ->
        val events = client.turn("count these words\nRUN echo ran")
        assertEquals(listOf("start", "tool", "tool_result", "text", "result", "done"), events.map { it.second })
        assertEquals("ran", events[2].third["output"].asString())
        // The script counts the words of the whole message: count, these, words, RUN, echo and ran
        // make 6.
        assertTrue("read 6 words" in events[4].third["text"].asString())
        val turnId = events[0].third["turnId"].asString()
        // after=4 resumes past the fourth event, so only ids 5 and 6, the result and done events,
        // come back.
        val resumed = events(client.get("/api/agent/events?turn=$turnId&after=4").bodyAsText())
        assertEquals(listOf("5", "6"), resumed.map { it.first })
        assertEquals(404, client.get("/api/agent/events?turn=gone").status.value)
        // The next message goes on with the same CLI session.
        val sessionId = events[0].third["sessionId"].asString()
        // Passing sessionId continues the same CLI session, so the session lists both prompts in
        // order.
        client.turn("again", mapOf("sessionId" to sessionId))
        val session = client.get("/api/agent/session?id=$sessionId").tree()
        assertEquals(listOf("count these words\nRUN echo ran", "again"), session["turns"].toList().map { it["prompt"].asString() })
        assertEquals("opus", client.postJson("/api/agent/settings", mapOf("sessionId" to sessionId, "model" to "opus")).tree()["model"].asString())
    }

    @Test
    fun `a command not allowed waits for a decision, which blocks steering`() = served { client ->
        client.preparePost("/api/agent/send") {
            contentType(ContentType.Application.Json); setBody(Json.write(mapOf("message" to "RUN echo allowed")))
        }.execute { response ->
            val body = response.bodyAsChannel()
            val sessionId = body.data("start")["sessionId"].asString()
            val approval = body.data("approval")["approvalId"].asString()
            // While an approval is pending, steering the session is refused with 409.
            assertEquals(409, client.postJson("/api/agent/steer", mapOf("sessionId" to sessionId, "message" to "hurry")).status.value)
            client.postJson("/api/agent/decide", mapOf("sessionId" to sessionId, "approvalId" to approval, "allow" to true))
            assertEquals("allowed", body.data("tool_result")["output"].asString())
            body.data("done")
            // Once the turn is done, the same approval can no longer be decided and there is
            // nothing to stop, so both answer 409.
            assertEquals(409, client.postJson("/api/agent/decide", mapOf("sessionId" to sessionId, "approvalId" to approval)).status.value)
            assertEquals(409, client.postJson("/api/agent/stop", mapOf("sessionId" to sessionId)).status.value)
        }
    }

    @Test
    fun `a turn's changes are reverted unless changed since, and the session is handed to a terminal`() = served { client ->
        val start = client.turn("RUN echo changed > main.py; echo new > z.txt")[0].third
        val (sessionId, turnId) = start["sessionId"].asString() to start["turnId"].asString()
        val handoff = client.postJson("/api/agent/handoff", mapOf("sessionId" to sessionId)).tree()
        assertTrue(handoff["command"].asString().startsWith("$stub --resume "))
        assertTrue(client.postJson("/api/agent/sync", mapOf("sessionId" to sessionId)).tree()["recordingId"].isString)
        Files.writeString(folder.resolve("main.py"), "edited by hand\n")
        // main.py now differs from what the turn left, so the revert is refused.
        assertEquals(409, client.postJson("/api/agent/revert", mapOf("sessionId" to sessionId, "turnId" to turnId)).status.value)
        // echo writes a trailing newline, so this puts back exactly what the turn wrote, and the
        // revert may go ahead.
        Files.writeString(folder.resolve("main.py"), "changed\n")
        assertEquals("main.py", client.postJson("/api/agent/revert", mapOf("sessionId" to sessionId, "turnId" to turnId)).tree()["files"][0].asString())
        // The revert restores main.py as it was before the turn and removes z.txt, which the turn
        // created.
        assertEquals("def main():\n    print(1)\n", Files.readString(folder.resolve("main.py")))
        assertTrue(!Files.exists(folder.resolve("z.txt")))
        // A turn that was already reverted is no longer found.
        assertEquals(404, client.postJson("/api/agent/revert", mapOf("sessionId" to sessionId, "turnId" to turnId)).status.value)
        client.postJson("/api/agent/session/delete", mapOf("sessionId" to sessionId))
        assertEquals(404, client.get("/api/agent/session?id=$sessionId").status.value)
    }

    @Test
    fun `a recorded turn is listed, followed and handed over to the agent tab`() = served { client ->
        val sessionId = client.turn("explain the main function")[0].third["sessionId"].asString()
        val page = client.get("/api/replay/recordings?q=main&limit=1").tree()
        val recording = page["recordings"][0]
        val id = recording["id"].asString()
        // A recording made through the app lists app as its only place.
        assertEquals(listOf("app"), recording["places"].toList().map { it.asString() })
        assertEquals("explain the main function", client.get("/api/replay/recording?id=$id").tree()["turns"][0]["prompt"].asString())
        assertEquals(listOf("prompt", "text"), client.get("/api/replay/steps?id=$id").tree().toList().map { it["kind"].asString() })
        client.postJson("/api/replay/stop", mapOf("id" to id, "stopped" to true))
        // Following after step 1 yields the second step and then an end, since the recording was
        // marked stopped.
        val followed = events(client.get("/api/replay/follow?id=$id&after=1").bodyAsText())
        assertEquals(listOf("step", "end"), followed.map { it.second })
        assertEquals("stopped", followed[1].third["reason"].asString())
        assertEquals(sessionId, client.postJson("/api/agent/connect", mapOf("recordingId" to id)).tree()["id"].asString())
        assertEquals(0, client.get("/api/replay/terminal-history").tree().size())
        assertEquals(404, client.get("/api/replay/file?id=$id&path=main.py").status.value)
        assertEquals("$home", client.get("/api/replay/setup").tree()["source"].asString())
        assertTrue(client.postJson("/api/replay/star", mapOf("id" to id)).tree()["starred"].asBoolean())
        // An empty filter deletes nothing, while clearing all removes the one recording.
        assertEquals(0, client.postJson("/api/replay/delete-matching", mapOf<String, String>()).tree()["deleted"].asInt())
        assertEquals(1, client.postJson("/api/replay/clear", mapOf("all" to true)).tree()["deleted"].asInt())
        assertEquals(404, client.get("/api/replay/recording?id=$id").status.value)
    }
}
