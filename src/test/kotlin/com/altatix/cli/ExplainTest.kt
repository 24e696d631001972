/*
 * Checks walkthrough, diagram and scene routes on a three-function Python file, a compose file and
 * a SQL schema, then calls app.scenes and app.director directly. served builds a fresh App over a
 * new data directory, opens folder and points the AI settings at the LLM stub before handing over
 * both client and app. Symbol ids read file:line:name, as main and total show.
 */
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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Walkthroughs, diagrams, scenes and the director. */
class ExplainTest {
    /**
     * main branches on n > 1 and calls total, which calls load. web depends on db, and
     * orders.user_id references users.
     */
    private val folder = repository(
        "shop.py" to "def main(n):\n    if n > 1:\n        return total(n)\n    return 0\n\ndef total(x: int):\n    return load(x)\n\ndef load(x):\n    return x\n",
        "compose.yml" to "services:\n  web:\n    depends_on:\n      - db\n  db:\n",
        "db/1.sql" to "CREATE TABLE users (id INT);\nCREATE TABLE orders (user_id INT REFERENCES users(id));\n",
    )
    private val main = "shop.py:1:main"
    private val total = "shop.py:6:total"
    private val llm = llmStub()

    @AfterTest
    fun stop() = llm.second.destroy()

    @Test
    fun `walkthroughs and the activity diagram`() = served { client, _ ->
        assertEquals(listOf("total", "load"), client.read("/api/walkthrough/structure?symbol=$total")["nodes"].texts("label"))
        assertEquals(3, client.read("/api/diagram/sequence?symbol=$main")["participants"].size())
        assertEquals(listOf(main), client.read("/api/diagram/entries").texts("id"))
        assertEquals("1", client.read("/api/walkthrough/inputs?symbol=$total")["x"].asString())
        assertEquals(listOf("start", "decision", "end", "end", "end"), client.read("/api/diagram/activity?symbol=$main")["nodes"].texts("kind"))
        assertEquals(3, client.read("/api/walkthrough/journey?symbol=$main&name=load")["nodes"].size())
        assertTrue("calls" in client.send("/api/diagram/sequence/ai", """{"symbol":"$main"}""").tree()["summary"].asString())
        assertTrue("Inputs" in client.send("/api/walkthrough/evaluate", """{"symbol":"$total","inputs":{}}""").tree()["answer"].asString())
        // Splitting on "event: step" gives 3 pieces, which means exactly 2 step events, and a done
        // event must follow.
        client.send("/api/walkthrough", """{"symbol":"$total"}""").bodyAsText().let { assertTrue(it.split("event: step").size == 3 && "event: done" in it) }
        val diagram = client.read("/api/diagram/scene/activity?symbol=$main")
        // The scene wraps the same 5-node activity payload with an index revision longer than 9
        // characters.
        assertTrue(diagram["indexRevision"].asString().length > 9 && diagram["payload"]["nodes"].size() == 5)
        assertEquals(404, client.get("/api/walkthrough/journey?symbol=$main&name=z").status.value)
    }

    @Test
    fun `scenes and the director`() = served { _, app ->
        val scenes = app.scenes
        assertEquals(5, scenes.function(main).actors.size)
        assertEquals(listOf(total), scenes.functionScript(main).beats.map { it.to })
        // sequence(main, 6) must be non-null for the !! to pass; its scene has 2 beats.
        assertEquals(2, scenes.sequence(app.walkthrough.sequence(main, 6)!!).beats.size)
        assertEquals("return total(n)", scenes.evidence(EvidenceRequest(listOf(Beat(main, total))))[0].code)
        assertEquals(Beat("web", "db", "depends on"), scenes.services(scenes.serviceSources().single()).beats.single())
        assertEquals(Beat("orders", "users", "user_id"), scenes.schema("db").beats.single())
        assertTrue(scenes.tour().beats.isNotEmpty() && scenes.history().beats.isNotEmpty())
        assertTrue("Inputs" in scenes.run(WalkEvalRequest(total)).beats.last().say)
        val script = """{"title":"S","view":"relay","actors":[{"id":"m","name":"m","file":"shop.py"},{"id":"t","name":"t"}],"beats":[{"from":"m","to":"t","say":"asks"}]}"""
        val reads = mutableListOf<String>()
        // The request text carries TOOL lines: pick the relay recipe, write a one-beat script,
        // blank that beat's text with edit_script, and cite nope.py. The blanked beat yields the
        // one problem, and its message and the failed citation are the last two reported through
        // onProgress.
        val result = app.director.direct(DirectorRequest("Go\nTOOL use_recipe {\"name\":\"relay\"}\nTOOL write_script {\"script\":$script}\nTOOL edit_script {\"find\":\"asks\",\"replace\":\"\"}\nTOOL cite {\"what\":\"nope.py\"}"),
            app.directorTools(), app::lineCount, onProgress = { reads += it.said }, destination = app.sceneDestination())
        assertEquals(listOf("Beat 1 says nothing."), result.problems)
        assertEquals("The relay recipe" to "relay", result.why to result.view.id)
        assertEquals(listOf("Beat 1 says nothing.", "nope.py is not in the code."), reads.takeLast(2))
        // kept must name a file that exists once directing ends.
        assertTrue(java.io.File(result.kept!!).isFile)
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

/**
 * Same helper as in DiagramsTest, kept private to each file so the two do not clash.
 */
private fun tools.jackson.databind.JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }
