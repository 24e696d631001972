/*
 * Tests the tool-install and keymap endpoints of App on a Ktor test server. Each test instance
 * starts a Python stub that plays the toolchain catalogue, and the app learns its address through
 * the preferences endpoint. Install and update answers are server-sent-events bodies, which
 * events() turns into (type, data) pairs so the tests can check the failure, the streamed output
 * lines and the final listing. The keymap test builds a settings zip in memory, uploads it and
 * reads back the active keymap and its shortcuts.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ToolsTest {
    private val data = Files.createTempDirectory("wtfcode-data")
    /**
     * Binding port 0 picks a free port, which is released before the stub binds it. readLine
     * blocks until the stub prints its first line, so the tests start only once it is up. The pair
     * keeps the port, for building the catalogue URL, and the process, for stopping it.
     */
    private val catalogue = ServerSocket(0).use { it.localPort }.let { port ->
        port to ProcessBuilder("python3", "stubs/toolchain.py", "--port", "$port").redirectErrorStream(true).start()
            .also { it.inputStream.bufferedReader().readLine() }
    }

    /**
     * Kills the stub after each test so the process does not outlive the run.
     */
    @AfterTest
    fun stop() = catalogue.second.destroy()

    /**
     * Each call starts a fresh app on the shared data folder with a local-build license gate and
     * gives the test that server's client.
     */
    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        test(client)
    }

    private suspend fun HttpClient.postJson(path: String, body: String) =
        post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText()

    /** The events of an SSE body as (type, data). */
    private fun events(sse: String) = sse.split("\n\n").filter { "event: " in it }.map { block ->
        val fields = block.lines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // Each field line is split at its first ": ", so a data value that contains that sequence
        // stays whole. getValue throws if a block lacks an event or a data field.
        fields.getValue("event") to Json.mapper.readTree(fields.getValue("data"))
    }

    @Test
    fun `a tool installs from the catalogue with its output streamed`() = served { client ->
        val refused = events(client.post("/api/languages/tools/go/install").bodyAsText())
        // Before any catalogue is set, install answers with one failed event whose message names
        // the missing toolchainCatalogue preference.
        assertTrue(refused.single().first == "failed" && "toolchainCatalogue" in refused.single().second["message"].asString())
        // Points the app at the stub. Every step after this depends on it.
        client.postJson("/api/preferences", """{"toolchainCatalogue":"http://127.0.0.1:${catalogue.first}"}""")
        // Tools are nested under each language, so they are flattened across all languages before
        // searching.
        val found = Json.mapper.readTree(client.get("/api/languages").bodyAsText())["languages"].values().flatMap { it["tools"].values() }
        assertTrue(found.any { it["id"].asString() == "node" && it["version"].isString })
        val installed = events(client.post("/api/languages/tools/go/install").bodyAsText())
        // Install output arrives as line events, and the stub's version line must be streamed
        // through.
        assertTrue(installed.any { it.first == "line" && it.second["text"].asString() == "go 1.23.4" })
        // The final event carries a fresh languages listing, and the go entry is read from it.
        val go = installed.last().second["languages"]["languages"].values().flatMap { it["tools"].values() }.first { it["id"].asString() == "go" }
        // asString turns the installed flag into "true", so all three values compare as strings.
        assertEquals(listOf("done", "1.23.4", "true"), listOf(installed.last().first, go["version"].asString(), go["installed"].asString()))
        val again = events(client.post("/api/languages/tools/go/update").bodyAsText())
        // Updating a tool that is already at the catalogue's version reports it as up to date in
        // the first event.
        assertEquals("go 1.23.4 is up to date.", again.first().second["text"].asString())
        // An id the catalogue lacks fails with a single event rather than an HTTP error.
        assertEquals("failed", events(client.post("/api/languages/tools/nope/install").bodyAsText()).single().first)
    }

    @Test
    fun `keymaps are read from an uploaded settings zip`() = served { client ->
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("keymaps/Mine.xml"))
                // ${'$'} puts a literal dollar sign into the raw string, so the parent attribute
                // reads $default.
                out.write("""<keymap version="1" name="Mine" parent="${'$'}default"><action id="ReformatCode"><keyboard-shortcut first-keystroke="ctrl alt L"/></action></keymap>""".toByteArray())
                out.putNextEntry(ZipEntry("options/keymap.xml"))
                // This second entry names Mine as the active keymap, which the assertion on active
                // checks.
                out.write("""<application><component name="KeymapManager"><active_keymap name="Mine"/></component></application>""".toByteArray())
            }
        }.toByteArray()
        // The name query parameter carries the upload's file name, and the body is the raw zip
        // bytes.
        client.post("/api/ide/keymaps?name=settings.zip") { setBody(zip) }
        val kept = Json.mapper.readTree(client.get("/api/ide/keymaps").bodyAsText())
        assertEquals("Mine", kept["active"].asString())
        assertEquals("ctrl alt L", kept["keymaps"][0]["shortcuts"][0]["keys"][0].asString())
        // A body that is not a zip is refused with 422.
        assertEquals(422, client.post("/api/ide/keymaps") { setBody("not a zip".toByteArray()) }.status.value)
    }
}
