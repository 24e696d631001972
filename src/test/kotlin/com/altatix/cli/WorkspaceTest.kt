/*
 * Tests opening, indexing and querying a code folder through the app. The temporary folder holds a
 * Kotlin class, a Java caller of it, a Python module and a small binary file. Indexing therefore
 * finds six functions across three languages, one cross-language call, and one file that must not
 * be served as text. Most tests run on a Ktor test server. The restart and change tests build App
 * directly to check what lasts in the data folder and what the change feed reports. The last test
 * calls origins on the workspace without HTTP.
 */
package com.altatix.cli

import com.altatix.cli.controller.app.RevealController
import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.logindexer.OriginQuery
import com.altatix.logindexer.RunHints
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.io.IOException
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode

class WorkspaceTest {
    private val data: Path = Files.createTempDirectory("wtfcode-data")
    /**
     * The sample folder is built once per test instance and is shared by every query below.
     */
    private val folder: Path = Files.createTempDirectory("wtfcode-code").also { dir ->
        Files.createDirectories(dir.resolve("src"))
        Files.writeString(dir.resolve("src/Shop.kt"), """
            class Shop {
                fun checkout(total: Int): Int {
                    log("checkout of %d items")
                    return applyDiscount(total)
                }

                fun applyDiscount(total: Int) = total - 1
            }

            fun log(text: String) = println(text)
        """.trimIndent())
        // Cart.add calls Shop.checkout, the only place one file uses another.
        Files.writeString(dir.resolve("src/Cart.java"), "class Cart {\n  int add(Shop shop) {\n    return shop.checkout(2);\n  }\n}\n")
        Files.writeString(dir.resolve("report.py"), "def report(rows):\n    print('report ready for', rows)\n    return total(rows)\n\ndef total(rows):\n    return len(rows)\n")
        // Written as raw bytes. The file endpoint refuses this file with 415, while the raw route
        // serves it.
        Files.write(dir.resolve("logo.png"), byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 1, 2, 3))
    }

    /**
     * Each call makes a new App over the same data folder, which is how the restart test sees
     * earlier state.
     */
    private fun app() = App(data, 8767, license = LicenseGate(data, localBuild = true))

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: String) =
        post(path) { contentType(ContentType.Application.Json); setBody(body) }

    @Test
    fun `a folder is opened, indexed and read`() = testApplication {
        application { app().install(this) }
        val opened = Json.mapper.readTree(client.postJson("/api/open", """{"path":"$folder"}""").bodyAsText())
        // Six functions: checkout, applyDiscount and log in Kotlin, add in Java, and report and
        // total in Python.
        assertEquals(6, opened["functions"].asInt())
        assertEquals("ready", client.tree("/api/status")["state"].asString())
        // Four files, logo.png included.
        assertEquals(4, client.tree("/api/tree")["files"].size())
        // Adding one means the expected 3 stands for two classes, Shop and Cart.
        assertEquals(3, client.tree("/api/graph/counts")["classes"].asInt() + 1)

        // The first hit for checkout supplies the id used by the graph queries that follow.
        val checkout = client.tree("/api/graph/functions?q=checkout")[0]["id"].asString()
        val chain = client.tree("/api/graph/call-chain?id=$checkout&direction=callees")
        val called = chain["nodes"].values().map { it["label"].asString() }.toSet()
        // checkout calls both applyDiscount and log, and the chain also includes checkout itself.
        assertEquals(setOf("checkout", "applyDiscount", "log"), called)
        // The Java caller reaches the Kotlin method through its name.
        val callers = client.tree("/api/references?symbol=$checkout")["references"]
        assertEquals("add", callers[0]["caller"]["label"].asString())
        // Four nodes: checkout, its two callees and its caller add.
        assertEquals(4, client.tree("/api/graph/neighbourhood?id=$checkout")["nodes"].size())
        val at = client.tree("/api/graph/call-chain?file=src/Cart.java&line=3&character=20&direction=callees&depth=1")
        assertEquals("checkout", at["focus"]["label"].asString())

        val hit = client.tree("/api/search?q=discount")["hits"][0]
        assertEquals("applyDiscount", hit["symbol"].asString())
        assertEquals("name", hit["match"].asString())
        // A query of bare punctuation matches nothing instead of failing.
        assertEquals(0, client.tree("/api/search?q=()")["hits"].size())
        assertTrue(client.get("/api/code?id=$checkout").bodyAsText().contains("applyDiscount(total)"))
        assertEquals("    return total(rows)", client.tree("/api/code?file=report.py&start=3")["code"].asString())
        // The outline follows source order, with the top-level log after the class members.
        assertEquals(listOf("Shop", "checkout", "applyDiscount", "log"), client.tree("/api/outline?file=src/Shop.kt").values().map { it["name"].asString() })
        val shop = client.tree("/api/symbols?q=Shop&kinds=class")[0]
        // Two members, checkout and applyDiscount. log is top-level and is not counted.
        assertEquals(2, client.tree("/api/class?id=${shop["id"].asString()}")["members"].size())
        assertEquals("report.py", client.tree("/api/definition?name=total")[0]["file"].asString())
        // Resolving the bare name log finds the top-level function in the Kotlin file.
        assertEquals("src/Shop.kt", client.postJson("/api/symbols/resolve", """{"names":["log"]}""").let { Json.mapper.readTree(it.bodyAsText()) }["log"]["file"].asString())
        // Adding one means the expected 2 stands for a single Kotlin file.
        assertEquals(2, client.tree("/api/files/kinds")["kinds"]["kotlin"].asInt() + 1)
        // Cart.java uses Shop.kt once, through its checkout call.
        assertEquals(1, client.tree("/api/usages/file?path=src/Shop.kt")["usedBy"]["src/Cart.java"].asInt())
        val origin = client.postJson("/api/origin", """{"line":"12:00 checkout of 3 items"}""")
        assertEquals(3, Json.mapper.readTree(origin.bodyAsText())[0]["line"].asInt())
        // Parse works on source sent in the body, with no file from the open folder involved.
        assertEquals("function", Json.mapper.readTree(client.postJson("/api/parse", """{"language":"python","source":"def a():\n  b()"}""").bodyAsText())["symbols"][0]["kind"].asString())
    }

    @Test
    fun `files are served inside the open folder only`() = testApplication {
        application { app().install(this) }
        // No folder is open yet, so there is nothing to serve and the answer is 409.
        assertEquals(409, client.get("/api/file?path=report.py").status.value)
        client.postJson("/api/open", """{"path":"$folder"}""")
        assertTrue(client.get("/api/file?path=report.py").bodyAsText().startsWith("def report"))
        // A path that leaves the folder gives 400, a missing file gives 404 and the binary file
        // gives 415.
        assertEquals(400, client.get("/api/file?path=../x").status.value)
        assertEquals(404, client.get("/api/file?path=none.txt").status.value)
        assertEquals(415, client.get("/api/file?path=logo.png").status.value)
        Files.writeString(folder.resolve("my notes.txt"), "hi")
        // The raw route decodes the percent-encoded space in the file name.
        assertEquals("hi", client.get("/raw/my%20notes.txt").bodyAsText())
        val picture = client.get("/raw/logo.png") { header("Range", "bytes=0-3") }
        // A range request is answered in part with 206, and raw content carries a sandbox policy.
        assertEquals(206, picture.status.value)
        assertEquals("sandbox", picture.headers["Content-Security-Policy"])
        assertEquals(400, client.postJson("/api/open", """{"path":"  "}""").status.value)
        assertEquals(400, client.postJson("/api/files/reveal", """{"path":"../.."}""").status.value)
        assertEquals(404, client.postJson("/api/files/reveal", """{"path":"gone.txt"}""").status.value)
        // Only directories are listed, so the top-level files are left out.
        assertEquals(listOf("src"), client.tree("/api/dirs?path=$folder")["dirs"].values().map { it.asString() })
        val made = client.postJson("/api/new-project", """{"parent":"$data","name":"fresh"}""")
        // The response body serves as the failure message if the folder was not created.
        assertTrue(Files.isDirectory(data.resolve("fresh")), made.bodyAsText())
        // A second project with the same name conflicts, and a name containing a slash is refused.
        assertEquals(409, client.postJson("/api/new-project", """{"parent":"$data","name":"fresh"}""").status.value)
        assertEquals(400, client.postJson("/api/new-project", """{"parent":"$data","name":"a/b"}""").status.value)
        // A release with an unknown token value is forbidden.
        assertEquals(403, client.post("/api/workspace/release") { header("X-Wtfcode-Release", "guess") }.status.value)
    }

    @Test
    fun `a reveal the system cannot show answers 502`() = testApplication {
        val app = app()
        application {
            app.install(this)
            // The controller is mounted under its own prefix beside the app's routes. Its reveal
            // action always throws, and the controller maps that failure to 502.
            routing { route("/refusing") { RevealController(root = { app.workspace.root }) { throw IOException("no file manager") }.register(this) } }
        }
        client.postJson("/api/open", """{"path":"$folder"}""")
        assertEquals(502, client.postJson("/refusing/api/files/reveal", """{"path":"report.py"}""").status.value)
    }

    @Test
    fun `the index and projects outlast a restart`() {
        val first = app()
        runBlocking { first.workspace.open(folder, remember = true) }
        // The window that holds the folder gives it up to whoever shows its token.
        val owner = AppDirs.indexFile(data, folder.toAbsolutePath().normalize()).resolveSibling("owner")
        // release returns true when the token matches.
        assertTrue(first.workspace.release(Files.readString(owner).split(' ')[1]))
        testApplication {
            application { app().install(this) }
            val projects = client.tree("/api/projects")
            assertEquals(folder.toAbsolutePath().normalize().toString(), projects[0]["path"].asString())
            // The new app lists the remembered project as already indexed.
            assertTrue(projects[0]["indexed"].asBoolean())
            // Reopening reports the six functions from the kept index, and asString turns the
            // count into text.
            assertEquals("6", Json.mapper.readTree(client.postJson("/api/open", """{"path":"$folder"}""").bodyAsText())["functions"].asString())
            // Forgetting with deleteIndex set leaves no projects listed.
            client.postJson("/api/projects/forget", """{"path":"$folder","deleteIndex":true}""")
            assertEquals(0, client.tree("/api/projects").size())
        }
    }

    @Test
    fun `a changed file shows in the next status and change batch`() {
        // A free port is taken because this app runs a real server that is polled over plain HTTP.
        val port = ServerSocket(0).use { it.localPort }
        val app = App(data, port, license = LicenseGate(data, localBuild = true))
        app.start(folder)
        // Reads the status with a blocking URL request to that server.
        fun status() = Json.mapper.readTree(URI("http://127.0.0.1:$port/api/status").toURL().readText())
        runBlocking {
            // The whole wait, including the loop below, fails after 20 seconds.
            withTimeout(20_000) {
                while (status()["state"].asString() != "ready") Thread.sleep(100)
                // The write happens half a second after ready, and the test expects only the new
                // file in the batch.
                Thread.sleep(500)
                Files.writeString(folder.resolve("more.py"), "def extra():\n    return 1\n")
                // Suspends until the first change batch from position 0 arrives.
                val batch = app.workspace.changes.follow(0).first()
                assertEquals(listOf("more.py"), batch.changes.map { it.path })
                // The index now counts seven functions, the original six plus extra.
                assertEquals(7, status()["functions"].asInt())
            }
        }
    }

    @Test
    fun `origins rank the literal a log line holds`() = runBlocking {
        // Uses the workspace on its own, with no server.
        val workspace = app().workspace
        workspace.open(folder)
        val found = workspace.origins(OriginQuery("report ready for 3", emptyList(), emptyList(), RunHints.NONE, 2))
        assertEquals("report.py" to 2, found[0].file to found[0].line)
        // Text that is close to no literal yields no origins.
        assertTrue(workspace.origins(OriginQuery("nothing alike", emptyList(), emptyList(), RunHints.NONE, 2)).isEmpty())
    }
}
