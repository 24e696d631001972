/*
 * Shared helpers for the tests: git and file setup for temporary repositories, JSON shortcuts for
 * the Ktor test client, and starting App instances with a folder open and Python servers on free
 * ports.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** Runs git in [dir] and gives its output; a failure fails the test. */
fun git(dir: Path, vararg args: String): String {
    // stderr is merged into stdout so a failing check reports git's error text as its message.
    val process = ProcessBuilder(listOf("git", "-C", dir.toString()) + args).redirectErrorStream(true).start()
    val out = process.inputStream.readAllBytes().decodeToString()
    check(process.waitFor() == 0) { out }
    // Trimmed so outputs such as rev-parse compare directly with other strings.
    return out.trim()
}

fun write(dir: Path, vararg files: Pair<String, String>) = files.forEach { (path, text) ->
    Files.createDirectories(dir.resolve(path).parent)
    // Paths are relative to dir; parents are created first, so "src/app.py" makes src.
    Files.writeString(dir.resolve(path), text)
}

/** A new repository on main whose one commit holds [files]. */
fun repository(vararg files: Pair<String, String>): Path = Files.createTempDirectory("wtfcode-repo").also { dir ->
    git(dir, "init", "-q", "-b", "main")
    // A local name and email let commits succeed without a global git identity; init above names
    // the branch main whatever git's default is.
    git(dir, "config", "user.name", "Ada")
    git(dir, "config", "user.email", "ada@example.com")
    write(dir, *files)
    git(dir, "add", "-A")
    git(dir, "commit", "-qm", "first")
}

/** Serves an App of its own with [folder] open. */
suspend fun ApplicationTestBuilder.serve(folder: Path) {
    // A fresh data directory per call, so each served App starts with no stored state.
    val data = Files.createTempDirectory("wtfcode-data")
    application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
    client.send("/api/open", """{"path":"$folder"}""")
}

suspend fun HttpClient.read(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

/**
 * Always sends JSON with the content type set; the default body is an empty object.
 */
suspend fun HttpClient.send(path: String, body: String = "{}"): HttpResponse =
    post(path) { contentType(ContentType.Application.Json); setBody(body) }

suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())

/** Serves an App with [folder] open, GitHub and the model pointed at the stand-ins on [githubPort] and [llmPort]. */
fun servedWithStubs(data: Path, folder: Path, githubPort: Int, llmPort: Int, test: suspend (HttpClient) -> Unit) = testApplication {
    // The App is installed, the folder opened, then preferences point GitHub at the local server
    // and the AI settings point the model at the local one before test runs.
    application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
    val client = createClient { install(WebSockets) }
    client.send("/api/open", """{"path":"$folder"}""")
    client.send("/api/preferences", """{"githubApi":"http://127.0.0.1:$githubPort","githubClientId":"stand-in"}""")
    client.send("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:$llmPort","model":"stub-echo"}""")
    test(client)
}

/** A Python stand-in started with [args], ready once it prints its first line. */
fun started(vararg args: String): Process =
    ProcessBuilder(listOf("python3") + args).redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }

/** The LLM stand-in on a free port: its port and process. */
fun llmStub(): Pair<Int, Process> = java.net.ServerSocket(0).use { it.localPort }.let { port ->
    port to started("stubs/llm.py", "--port", "$port")
}
