package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.request.WalkEvalRequest
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.model.Beat
import com.altatix.scenedirector.DirectorRequest
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Walkthroughs, the activity diagram, scenes and the scene director on a small shop, the model a stand-in. */
class ExplainTest {
    private val folder = repository(
        "shop.py" to "def main(n):\n    if n > 1:\n        return total(n)\n    return 0\n\ndef total(x: int):\n    return load(x) + 1\n\ndef load(x):\n    return int(x)\n",
        "compose.yml" to "services:\n  web:\n    depends_on:\n      - db\n  db:\n    image: postgres\n",
        "db/1.sql" to "CREATE TABLE users (id INT PRIMARY KEY);\nCREATE TABLE orders (id INT, user_id INT REFERENCES users(id));\n",
    )
    private val main = "shop.py:1:main"
    private val total = "shop.py:6:total"
    private val llm = llmStub()

    @AfterTest
    fun stop() = llm.second.destroy()

    @Test
    fun `walkthroughs and the activity diagram`() = served { client, _ ->
        assertEquals(listOf("load"), client.read("/api/walkthrough/structure?symbol=$total")["nodes"].texts("label"))
        assertEquals(listOf(main, total, "shop.py:9:load"), client.read("/api/diagram/sequence?symbol=$main")["participants"].texts())
        assertEquals(listOf(main), client.read("/api/diagram/entries").texts("id"))
        assertEquals("1", client.read("/api/walkthrough/inputs?symbol=$total")["x"].asString())
        assertEquals(listOf("start", "decision", "end", "end", "end"), client.read("/api/diagram/activity?symbol=$main")["nodes"].texts("kind"))
        assertEquals(3, client.read("/api/walkthrough/journey?symbol=$main&name=load")["nodes"].size())
        assertTrue("calls" in client.send("/api/diagram/sequence/ai", """{"symbol":"$main"}""").tree()["summary"].asString())
        assertTrue("Inputs" in client.send("/api/walkthrough/evaluate", """{"symbol":"$total","inputs":{"x":"2"}}""").tree()["answer"].asString())
        val told = client.send("/api/walkthrough", """{"symbol":"$total"}""").bodyAsText()
        assertEquals(2, Regex("event: step").findAll(told).count())
        assertTrue("event: done" in told)
        val diagram = client.read("/api/diagram/scene/activity?symbol=$main")
        assertTrue(diagram["indexRevision"].asString().isNotEmpty() && diagram["payload"]["nodes"].size() == 5)
        assertEquals(404, client.get("/api/walkthrough/journey?symbol=$main&name=nope").status.value)
    }

    @Test
    fun `scenes and the director driving its tools`() = served { _, app ->
        val scenes = app.scenes
        assertEquals(listOf("start", "decision", "end", "end", "end"), scenes.function(main).actors.map { it.kind })
        assertEquals(listOf(total), scenes.functionScript(main).beats.map { it.to })
        assertEquals(2, scenes.sequence(app.walkthrough.sequence(main, 6)!!).beats.size)
        assertEquals("return total(n)", scenes.evidence(EvidenceRequest(listOf(Beat(main, total))))[0].code)
        assertEquals(listOf("compose.yml"), scenes.serviceSources())
        assertEquals(Beat("web", "db", "depends on"), scenes.services("compose.yml").beats.single())
        assertEquals(Beat("orders", "users", "user_id"), scenes.schema("db").beats.single())
        assertTrue(scenes.tour().actors.isNotEmpty() && scenes.history().beats.isNotEmpty())
        assertTrue("Inputs" in scenes.run(WalkEvalRequest(total, mapOf("x" to "2"))).beats.last().say)
        val script = """{"title":"Shop","view":"relay","actors":[{"id":"m","name":"main","file":"shop.py"},{"id":"t","name":"total"}],"beats":[{"from":"m","to":"t","say":"asks"}]}"""
        val reads = mutableListOf<String>()
        val result = app.director.direct(
        DirectorRequest("Tell it\nTOOL use_recipe {\"name\":\"relay\"}\nTOOL write_script {\"script\":$script}\nTOOL edit_script {\"find\":\"asks\",\"replace\":\"\"}\nTOOL cite {\"what\":\"nope.py\"}"),
        app.directorTools(), app::lineCount, onProgress = { reads += it.said }, destination = app.sceneDestination(),
        )
        assertEquals(listOf("Beat 1 says nothing."), result.problems)
        assertEquals("The relay recipe" to "relay", result.why to result.view.id)
        assertEquals(listOf("The scene holds.", "Beat 1 says nothing.", "nope.py is not in the code."), reads.drop(1))
        assertTrue(Files.isRegularFile(Path.of(result.kept!!)))
    }

    private fun served(test: suspend (io.ktor.client.HttpClient, App) -> Unit) = testApplication {
        val data = Files.createTempDirectory("wtfcode-data")
        val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
        application { app.install(this) }
        client.send("/api/open", """{"path":"$folder"}""")
        client.send("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:${llm.first}","model":"stub-echo"}""")
        test(client, app)
    }
}

private fun tools.jackson.databind.JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }
