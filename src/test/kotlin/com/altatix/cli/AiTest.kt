/*
 * Tests the assistant routes of App against a small language-model server run from stubs/llm.py on
 * a free local port. Each test that needs a model points the provider at that server with the
 * model stub-echo, whose answers contain the prompt. The tests check settings and keys, chat
 * streaming and resumption, tool calls and memory, stopping, usage counts, review questions,
 * document parsing and the error codes of failures.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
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
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import tools.jackson.databind.JsonNode

class AiTest {
    private val data = Files.createTempDirectory("wtfcode-ai")
    /**
     * Binding port 0 gets a free port from the OS; the socket is closed at once so the script can
     * bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * redirectErrorStream merges the script's error output into the stream that init reads.
     */
    private val stub = ProcessBuilder("python3", "stubs/llm.py", "--port", "$port").redirectErrorStream(true).start()
    private val endpoint = "http://127.0.0.1:$port"

    init {
        // Ready once it prints its first line.
        stub.inputStream.bufferedReader().readLine()
    }

    @AfterTest
    fun stopStub() = stub.destroy()

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        test(client)
    }

    private suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: Any) =
        post(path) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }

    private suspend fun HttpClient.useStub(at: String = endpoint) =
        postJson("/api/ai/settings", mapOf("provider" to "ollama", "endpoint" to at, "model" to "stub-echo"))

    /** The events of an SSE body as (id, type, data). */
    private fun events(sse: String) = sse.split("\n\n").filter { "event: " in it }.map { block ->
        val fields = block.lines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // Ids are parsed to Int so they compare with plain numbers; a block with no id gives null.
        Triple(fields["id"]?.toInt(), fields.getValue("event"), Json.mapper.readTree(fields.getValue("data")))
    }

    private suspend fun ByteReadChannel.lineWhere(wanted: (String) -> Boolean): String {
        while (true) {
            // A closed stream fails the test with a message rather than returning.
            val line = readUTF8Line() ?: error("The stream ended first.")
            if (wanted(line)) return line
        }
    }

    @Test
    fun `provider settings, keys and model lists`() = served { client ->
        assertFalse(client.get("/api/ai").tree()["ready"].asBoolean())
        assertTrue(client.useStub().tree()["ready"].asBoolean())
        // An empty endpoint parameter still lists the stub's model, as stub-echo:latest.
        assertEquals("stub-echo:latest", client.get("/api/ai/local-models?endpoint=").tree()[0].asString())
        assertTrue(client.get("/api/ai/models?provider=anthropic").tree().size() > 0)
        val keyed = client.postJson("/api/ai/key", mapOf("apiKey" to "sk-secret", "model" to "gpt-4o", "provider" to "openai"))
        // The key must never come back in the answer, which only names the provider that has one.
        assertFalse("sk-secret" in keyed.bodyAsText())
        assertEquals("openai", keyed.tree()["keys"][0].asString())
        assertTrue(keyed.tree()["endpoint"].isNull)
        // The keys file is readable and writable by its owner alone.
        assertEquals(setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE), Files.getPosixFilePermissions(data.resolve("ai/keys.json")))
        assertEquals(0, client.post("/api/ai/key/delete").tree()["keys"].size())
    }

    @Test
    fun `the feature guide answers through the model`() = served { client ->
        client.useStub()
        val answer = client.postJson("/api/feature-guide", mapOf("question" to "How do I open the Explainer?")).tree()
        assertTrue("Explainer" in answer["answer"].asString())
        // The guide names the features its answer draws on, here only the explainer.
        assertEquals(listOf("explainer"), answer["features"].values().map { it["id"].asString() })
        assertTrue(client.get("/api/feature-guide/features").tree().size() > 5)
    }

    @Test
    fun `a chat turn streams, resumes and is kept`() = served { client ->
        client.useStub()
        val stream = events(client.postJson("/api/chat", mapOf("message" to "Why is the sky blue?")).bodyAsText())
        assertEquals(listOf("start", "answer", "done"), stream.map { it.second })
        // Event ids start at 1 and rise by one per event.
        assertEquals(listOf(1, 2, 3), stream.map { it.first })
        assertTrue("Why is the sky blue?" in stream[1].third["text"].asString())
        val turn = stream[0].third["turnId"].asString()
        val conversation = stream[0].third["conversationId"].asString()
        assertEquals(listOf("answer", "done"), events(client.get("/api/chat/events?turn=$turn&after=1").bodyAsText()).map { it.second })
        // Last-Event-ID 2 resumes like after=2, giving only event 3.
        val resumed = client.get("/api/chat/events?turn=$turn") { header("Last-Event-ID", "2") }.bodyAsText()
        assertEquals(listOf(3), events(resumed).map { it.first })
        assertEquals(conversation, client.get("/api/conversations").tree()[0]["id"].asString())
        // Two messages: the question and its answer.
        assertEquals(2, client.get("/api/conversation?id=$conversation").tree()["messages"].size())
        assertTrue(client.get("/api/follow-ups?conversation=$conversation").tree().size() > 0)
        client.postJson("/api/conversation/delete", mapOf("id" to conversation))
        // A deleted conversation answers with a code, not just a status.
        assertEquals("AI_CONVERSATION_NOT_FOUND", client.get("/api/conversation?id=$conversation").tree()["code"].asString())
    }

    @Test
    fun `the model calls the assistant's tools and memory is kept`() = served { client ->
        client.useStub()
        // A line of the form TOOL name json makes the stub ask for that tool with those arguments.
        val message = "Keep this.\nTOOL remember {\"text\":\"likes tea\"}"
        val stream = events(client.postJson("/api/chat", mapOf("message" to message)).bodyAsText())
        assertEquals("Remembered: likes tea", stream.single { it.second == "tool" }.third["result"].asString())
        assertTrue("Tool results: Remembered: likes tea" in stream.single { it.second == "answer" }.third["text"].asString())
        // With an empty agent parameter the answer lists remember first and carries the remembered
        // text in its instructions.
        val agent = client.get("/api/ai/agent?agent=").tree()
        assertEquals("remember", agent["tools"][0]["name"].asString())
        assertTrue("likes tea" in agent["instructions"].asString())
        val id = client.postJson("/api/ai/memory", mapOf("text" to "uses tabs")).tree()["id"].asString()
        // The memory from the chat plus the one just added.
        assertEquals(2, client.get("/api/ai/agent").tree()["memory"].size())
        client.postJson("/api/ai/memory/delete", mapOf("id" to id))
        assertEquals(1, client.get("/api/ai/agent").tree()["memory"].size())
    }

    @Test
    fun `a running turn is stopped and holds its conversation`() {
        // A server that takes the connection and never answers keeps the turn running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            served { client ->
                client.useStub("http://127.0.0.1:${silent.localPort}")
                client.preparePost("/api/chat") {
                    contentType(ContentType.Application.Json); setBody(Json.write(mapOf("message" to "hello")))
                }.execute { response ->
                    val body = response.bodyAsChannel()
                    val start = body.lineWhere { it.startsWith("data: ") }
                    val started = Json.mapper.readTree(start.removePrefix("data: "))
                    // A second message to a conversation whose turn is still running is refused
                    // with 409.
                    val again = client.postJson("/api/chat", mapOf("message" to "more", "conversationId" to started["conversationId"].asString()))
                    assertEquals(409, again.status.value)
                    client.postJson("/api/chat/stop", mapOf("turnId" to started["turnId"].asString()))
                    // Waiting for the stopped event shows that the stop reached the running turn.
                    body.lineWhere { it == "event: stopped" }
                }
            }
        }
    }

    @Test
    fun `usage counts turns and failures by agent`() = served { client ->
        client.useStub()
        // bodyAsText waits for the whole stream, so the turn has finished before the next request.
        client.postJson("/api/chat", mapOf("message" to "one two three")).bodyAsText()
        client.postJson("/api/review/questions", mapOf("title" to "Cache the index", "diff" to "+cache()"))
        // A port freed at once has nothing listening, so the next chat fails to connect.
        client.useStub("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val failed = events(client.postJson("/api/chat", mapOf("message" to "again")).bodyAsText())
        assertEquals("AI_PROVIDER_UNAVAILABLE", failed.single { it.second == "error" }.third["code"].asString())
        val usage = client.get("/api/usage").tree()
        // Three turns: the first chat, the review questions and the failed chat.
        assertEquals(3, usage["turns"].asInt())
        assertEquals(1, usage["failures"].asInt())
        // The failed chat is counted under the assistant agent.
        assertEquals(1, client.get("/api/usage/failures?agent=assistant&days=1").tree().size())
        val costliest = client.get("/api/usage/turns?agent=&sort=costliest").tree().values().map { it["tokens"].asInt() }
        // With sort=costliest the turns come in descending order of token count.
        assertEquals(costliest.sortedDescending(), costliest)
    }

    @Test
    fun `review questions come from the model`() = served { client ->
        client.useStub()
        val questions = client.postJson("/api/review/questions", mapOf("title" to "Cache the index", "diff" to "+cache()")).tree()
        assertTrue(questions.values().any { "Cache the index" in it.asString() })
    }

    @Test
    fun `documents are previewed and parsed`() = served { client ->
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    it.newLineAtOffset(50f, 700f); it.showText("Quarterly plan"); it.endText()
                }
                // A second, blank page makes the count 2, while the text stays that of the first
                // page.
                doc.addPage(PDPage())
                doc.save(out)
            }
        }.toByteArray()
        // The body carries the file as base64 together with a name and a mime type; here the mime
        // is empty.
        val file = mapOf("name" to "plan.pdf", "mime" to "", "data" to Base64.getEncoder().encodeToString(pdf))
        val preview = client.postJson("/api/document/preview", file).tree()
        assertEquals("pdf", preview["kind"].asString())
        assertEquals(2, preview["pages"].asInt())
        assertEquals("Quarterly plan", client.postJson("/api/document/parse", file).tree()["text"].asString())
        val notes = mapOf("name" to "notes.txt", "mime" to "text/plain", "data" to Base64.getEncoder().encodeToString("a\nb".toByteArray()))
        assertEquals("text", client.postJson("/api/document/preview", notes).tree()["kind"].asString())
        // @@ is not valid base64, so parsing is refused with 400.
        assertEquals(400, client.postJson("/api/document/parse", notes + ("data" to "@@")).status.value)
        // No folder is open yet.
        assertEquals(409, client.get("/api/document/file?path=plan.pdf").status.value)
    }

    @Test
    fun `failures answer with their codes`() = served { client ->
        val off = client.postJson("/api/chat", mapOf("message" to "hi"))
        assertEquals(503, off.status.value)
        assertEquals("AI_OFF", off.tree()["code"].asString())
        val lost = client.get("/api/chat/events?turn=gone")
        assertEquals(404, lost.status.value)
        assertEquals("AI_TURN_NOT_FOUND", lost.tree()["code"].asString())
        assertEquals("AI_PROVIDER_UNKNOWN", client.postJson("/api/ai/settings", mapOf("provider" to "nope")).tree()["code"].asString())
        // An endpoint with a file: scheme is refused with its own code.
        assertEquals("AI_ENDPOINT_INVALID", client.postJson("/api/ai/settings", mapOf("endpoint" to "file:///x")).tree()["code"].asString())
        // After switching to another provider and model, chat still answers 503.
        client.postJson("/api/ai/settings", mapOf("provider" to "codex", "model" to "any"))
        assertEquals(503, client.postJson("/api/chat", mapOf("message" to "hi")).status.value)
    }
}
