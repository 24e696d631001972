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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import tools.jackson.databind.JsonNode

class CompilerTest {
    private val data = Files.createTempDirectory("wtfcode-data")
    // A tiny npm project whose build script warns about each `var`, as a linting build would.
    private val folder = Files.createTempDirectory("wtfcode-npm").also {
        // The root depends on "tiny-lib" and lib/package.json is named tiny-lib, so the structure
        // tests can link the dependency to the nested project.
        write(
            it,
            "package.json" to """{"name":"tiny","version":"1.0.0","scripts":{"build":"node build.js"},"engines":{"node":">=18"},"dependencies":{"left-pad":"^1.3.0","tiny-lib":"*"}}""",
            "build.js" to """
                const fs = require("fs");
                for (const f of fs.readdirSync("src")) fs.readFileSync("src/" + f, "utf8").split("\n").forEach((line, i) => {
                  const at = line.indexOf("var ");
                  if (at >= 0) console.log(`src/${'$'}{f}(${'$'}{i + 1},${'$'}{at + 1}): warning W1: Use let or const, not var.`);
                });
            """.trimIndent(),
            "src/a.js" to "const a = 1;\nvar b = a + 1;\nconsole.log(b);\n",
            "lib/package.json" to """{"name":"tiny-lib","version":"1.0.0"}""",
        )
    }
    private val llm = llmStub()

    /**
     * Runs after each test to stop the model stub.
     */
    @AfterTest
    fun stop() = llm.second.destroy()

    private fun served(test: suspend (HttpClient) -> Unit) = testApplication {
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        val client = createClient { install(WebSockets) }
        // The folder is opened before each test body, since every endpoint works on the open
        // folder.
        client.postJson("/api/open", """{"path":"$folder"}""")
        test(client)
    }

    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: String = "{}"): JsonNode =
        Json.mapper.readTree(post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())

    private suspend fun HttpClient.until(path: String, done: (JsonNode) -> Boolean): JsonNode {
        // Polls up to 300 times 100 ms apart, about 30 seconds, then fails showing the last body.
        repeat(300) { tree(path).let { if (done(it)) return it }; delay(100) }
        error("$path never got there: ${tree(path)}")
    }

    @Test
    fun `a unit builds and its problems and measures are read`() = served { client ->
        val units = client.tree("/api/compiler/units")
        // Both manifests are listed as units, sorted by id.
        assertEquals(listOf("lib/package.json", "package.json"), units.values().map { it["id"].asString() })
        client.postJson("/api/compiler/build", """{"units":["package.json"]}""")
        // Building runs in the background, so the test waits until the root unit has passed.
        val done = client.until("/api/compiler/problems") { p -> p["units"].values().any { it["id"].asString() == "package.json" && it["state"].asString() == "passed" } }
        val problem = done["problems"][0]
        // build.js prints "src/a.js(2,1)": "var b" sits at index 1 of the split lines, printed as
        // i + 1 = 2.
        assertEquals(listOf("src/a.js", "2", "warning", "build"), listOf(problem["path"].asString(), problem["line"].asString(), problem["severity"].asString(), problem["step"].asString()))
        val build = client.tree("/api/compiler/metrics?unit=package.json")["builds"][0]
        assertEquals(1, build["warnings"].asInt())
        assertEquals(build["id"], client.tree("/api/compiler/metrics/build?unit=package.json&id=${build["id"].asString()}")["id"])
        assertEquals(1, client.tree("/api/compiler/metrics/task?unit=package.json&name=build&file=src/a.js")["runs"][0]["problems"].asInt())
        // lib's package.json declares no scripts, and a build of it is answered 422.
        assertEquals(422, client.post("/api/compiler/build") { contentType(ContentType.Application.Json); setBody("""{"units":["lib/package.json"]}""") }.status.value)
        assertEquals(400, client.get("/api/compiler/metrics").status.value)
        // Clearing with an empty unit list leaves no problems.
        assertEquals(0, client.postJson("/api/compiler/clear", """{"units":[]}""")["problems"].size())
    }

    @Test
    fun `a warning sweep fixes a file through the model and takes the fix back`() = served { client ->
        client.postJson("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:${llm.first}","model":"stub-echo"}""")
        client.postJson("/api/warnings/open", """{"scan":true}""")
        val open = client.until("/api/warnings") { it["state"].asString() == "open" }
        assertEquals("Use let or const, not var.", open["warnings"][0]["message"].asString())
        // Undo before any fix has nothing to take back, answered 404.
        assertEquals(404, client.post("/api/warnings/undo") { contentType(ContentType.Application.Json); setBody("""{"path":"src/a.js"}""") }.status.value)
        client.postJson("/api/warnings/fix", """{"warnings":["w1"]}""")
        // The wait ends once the first warning has left "open" while the sweep itself stays open.
        val fixed = client.until("/api/warnings") { it["state"].asString() == "open" && it["warnings"][0]["state"].asString() != "open" }
        assertEquals("fixed", fixed["warnings"][0]["state"].asString())
        val shown = client.tree("/api/warnings/fix?path=src/a.js")
        assertTrue("var b" in shown["before"].asString() && shown["after"].asString() != shown["before"].asString())
        client.postJson("/api/warnings/undo", """{"path":"src/a.js"}""")
        // Undo restores the file exactly as it was before the fix.
        assertEquals(shown["before"].asString(), Files.readString(folder.resolve("src/a.js")))
        assertEquals(1, client.tree("/api/warnings/history").size())
        assertEquals(400, client.get("/api/warnings/sweep").status.value)
    }

    @Test
    fun `build graph, structure tree, dependencies and the watch socket`() = served { client ->
        val edges = client.tree("/api/build-graph")["edges"].values().map { it["kind"].asString() }
        assertEquals(listOf("module", "dependency"), edges)
        val tree = client.tree("/api/structure/tree?project=package.json")["root"]["children"].values().associate { it["name"].asString() to it["kind"].asString() }
        // lib is shown as a module and not opened, src is "sources" by kindOf, and root files such
        // as build.js are not children.
        assertEquals(mapOf("lib" to "module", "src" to "sources"), tree)
        val deps = client.tree("/api/structure/dependencies?project=package.json&graph=dependencies")["dependencies"]
        // tiny-lib resolves to the nested project through its coordinate.
        assertEquals("lib/package.json", deps.values().first { it["name"].asString() == "tiny-lib" }["project"].asString())
        // The root declares no devDependencies, so the graph is unknown and answered 404.
        assertEquals(404, client.get("/api/structure/dependencies?project=package.json&graph=devDependencies").status.value)
        assertEquals(400, client.get("/api/structure/tree").status.value)
        client.webSocket("/api/structure/watch") {
            val first = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())
            // The first frame of the watch socket already carries both projects.
            assertEquals(2, first["structure"]["projects"].size())
        }
    }

    @Test
    fun `an environment offers a pin and writes it`() = served { client ->
        val query = "/api/structure/environment?id=package.json&kind=npm&dir=.&manifest=package.json"
        val view = client.tree(query)
        // The required version comes from the engines field of package.json.
        assertEquals(">=18", view["required"]["version"].asString())
        val choice = view["choice"]
        assertEquals(".nvmrc", choice["pin"]["file"].asString())
        val project = """{"id":"package.json","kind":"npm","dir":".","manifest":"package.json"}"""
        // A pin of a kind other than the one offered is refused with 409.
        assertEquals(409, client.post("/api/structure/environment/pin") { contentType(ContentType.Application.Json); setBody("""{"project":$project,"kind":"other"}""") }.status.value)
        val pinned = client.postJson("/api/structure/environment/pin", """{"project":$project,"kind":"${choice["kind"].asString()}"}""")
        // The pin file holds the proposed version and a newline.
        assertEquals(choice["pin"]["proposed"].asString() + "\n", Files.readString(folder.resolve(".nvmrc")))
        // Once pinned, the requirement is exact and no further pin is offered.
        assertTrue(pinned["required"]["exact"].asBoolean() && pinned["choice"]["pin"].isNull)
        val ran = client.postJson("/api/structure/environment/run", """{"project":$project,"command":"cat .nvmrc"}""")
        // The command runs in the folder and reads back the pin just written.
        assertEquals(choice["pin"]["proposed"].asString(), ran["output"].asString().trim())
    }
}
