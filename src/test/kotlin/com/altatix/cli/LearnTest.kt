/*
 * Exercises the course, gym, quiz, stamps, trace and Manim endpoints of App, installed into a Ktor
 * test application. The data directory is temporary, and the lessons folder holds shop/cart.py and
 * shop/pay.py. served opens that folder unless open is false, then points the AI settings at a
 * local ollama-style stub with the stub-echo model. For that reason, several assertions expect the
 * asked text to come back in the answer. The stub process is destroyed after every test.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

class LearnTest {
    private val data: Path = Files.createTempDirectory("wtfcode-learn")
    private val folder: Path = Files.createTempDirectory("wtfcode-lessons").also {
        Files.createDirectories(it.resolve("shop"))
        // cart.py has three functions and pay.py has one, so the course has a single shop chapter
        // with two lessons.
        Files.writeString(it.resolve("shop/cart.py"), "def add(cart, item):\n    cart.append(item)\n\n\ndef total(cart):\n    return sum(cart)\n\n\ndef empty(cart):\n    cart.clear()\n")
        Files.writeString(it.resolve("shop/pay.py"), "def charge(amount):\n    return amount * 100\n")
    }
    private val app = App(data, 8767, license = LicenseGate(data, localBuild = true))
    /**
     * The pair gives the stub's port as first and its process as second. stop destroys the
     * process.
     */
    private val llm = llmStub()

    @AfterTest
    fun stop() = llm.second.destroy()

    private fun served(open: Boolean = true, test: suspend (HttpClient) -> Unit) = testApplication {
        application { app.install(this) }
        val client = createClient { install(WebSockets) }
        // The folder is opened before the AI settings are sent. Tests that pass open = false see
        // an app with no folder.
        if (open) client.send("/api/open", """{"path":"$folder"}""")
        client.send("/api/ai/settings", """{"provider":"ollama","endpoint":"http://127.0.0.1:${llm.first}","model":"stub-echo"}""")
        test(client)
    }

    /**
     * tree GETs a path and parses the body as JSON, whatever the status.
     */
    private suspend fun HttpClient.tree(path: String): JsonNode = Json.mapper.readTree(get(path).bodyAsText())

    /**
     * send POSTs a JSON body, "{}" by default, and parses the reply.
     */
    private suspend fun HttpClient.send(path: String, body: String = "{}"): JsonNode =
        Json.mapper.readTree(post(path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText())

    /**
     * This wraps source text as {"code": text}, the body that the check, tests and submit
     * endpoints take.
     */
    private fun code(text: String) = Json.write(mapOf("code" to text))

    @Test
    fun `the course outline, a lesson and a tutor answer`() = served { client ->
        val chapter = client.tree("/api/course")["chapters"][0]
        assertEquals(listOf("cart.py", "pay.py"), chapter["lessons"].values().map { it["title"].asString() })
        // The lesson id comes from the file path: shop/cart.py becomes shop-cart-py.
        val lesson = client.tree("/api/course/shop/shop-cart-py")
        assertTrue("function total" in lesson["text"].asString())
        // Reading the lesson twice gives the same JSON, so a lesson does not change between calls.
        assertEquals(lesson, client.tree("/api/course/shop/shop-cart-py"))
        val answer = client.send("/api/course/ask", """{"question":"Why is total separate?","chapter":"shop","lesson":"shop-cart-py"}""")
        assertTrue("Why is total separate?" in answer["answer"].asString())
        // An unknown lesson is answered with an error body whose code is COURSE.
        assertEquals("COURSE", client.tree("/api/course/shop/nothing")["code"].asString())
    }

    @Test
    fun `a workout rep is coached, run and submitted`() = served { client ->
        val problem = client.send("/api/gym/workout")["problems"][0]["id"].asString()
        val rep = client.send("/api/gym/rep", """{"problemId":"$problem"}""")["id"].asString()
        val sum = "print(sum(int(x) for x in input().split()))"
        // talk[1] is the reply that follows the learner's thought, and it echoes the word loop.
        assertTrue("loop" in client.send("/api/gym/rep/$rep/think", """{"text":"I loop over the numbers"}""")["talk"][1]["text"].asString())
        assertEquals(1, client.send("/api/gym/rep/$rep/hint")["hints"].asInt())
        assertTrue(sum in client.send("/api/gym/rep/$rep/check", code(sum))["text"].asString())
        // With input "4 5" the program prints 9 and a newline, so the output is trimmed.
        assertEquals("9", client.send("/api/gym/rep/$rep/run", Json.write(mapOf("code" to sum, "input" to "4 5")))["cases"][0]["actual"].asString().trim())
        val wrong = client.send("/api/gym/rep/$rep/tests", code("print(0)"))
        // print(0) fails at least one case, so passed stays below total.
        assertTrue(wrong["passed"].asInt() < wrong["total"].asInt())
        val submitted = client.send("/api/gym/rep/$rep/submit", code(sum))
        assertEquals(submitted["total"], submitted["passed"])
        assertEquals("solved", client.tree("/api/gym/rep/$rep")["status"].asString())
        assertEquals(rep, client.tree("/api/gym/history")[0]["id"].asString())
        assertEquals(1, client.tree("/api/gym/stats?days=7")["solved"].asInt())
        // Once the rep is solved, asking for another hint is refused with 409.
        assertEquals(409, client.post("/api/gym/rep/$rep/hint").status.value)
    }

    @Test
    fun `a pasted problem keeps its examples, tests and submissions`() = served { client ->
        val text = "Double it\nPrint twice the number read.\n\nInput: 3\nOutput: 6\n\nInput: 10\nOutput: 20"
        // The two Input/Output pairs in the text become the examples, and the tests are given
        // separately as 0 to 0.
        val pasted = client.send("/api/gym/problems", Json.write(mapOf("text" to text, "tests" to listOf(mapOf("input" to "0", "output" to "0")))))
        val id = pasted["id"].asString()
        assertEquals(listOf("3" to "6", "10" to "20"), pasted["examples"].values().map { it["input"].asString() to it["output"].asString() })
        // Replacing the examples with 7 to 14 leaves the separate tests untouched, as the next
        // read shows.
        client.put("/api/gym/problems/$id/examples") { contentType(ContentType.Application.Json); setBody("""{"examples":[{"input":"7","output":"14"}]}""") }
        assertEquals("0", client.tree("/api/gym/problems/$id/tests")[0]["input"].asString())
        val rep = client.send("/api/gym/problems/$id/rep")["id"].asString()
        val js = "console.log(2 * Number(require('fs').readFileSync(0, 'utf8')))"
        // The JavaScript doubles stdin and passes 2 cases. The language is then kept with the
        // submission.
        assertEquals(2, client.send("/api/gym/rep/$rep/submit", Json.write(mapOf("code" to js, "language" to "javascript")))["passed"].asInt())
        assertEquals("javascript", client.tree("/api/gym/problems/$id/submissions")[0]["language"].asString())
        assertTrue(client.tree("/api/gym/problems").values().any { it["id"].asString() == id })
        client.delete("/api/gym/problems/$id")
        assertEquals(404, client.get("/api/gym/problems/$id").status.value)
    }

    @Test
    fun `a quiz is prepared live, answered, scored and retaken`() = served { client ->
        assertEquals(listOf("shop/cart.py", "shop/pay.py"), client.tree("/api/quiz/topics?path=shop&folder=true").values().map { it["name"].asString() })
        val start = """{"path":"shop","folder":true,"length":4,"seed":7}"""
        client.webSocket("/api/quiz/live") {
            client.send("/api/quiz/prepare", start)
            // prepare is sent only after the socket is open, so no progress frame is missed. The
            // loop discards frames until the status is ready.
            while (Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["progress"]["status"].asString() != "ready") Unit
        }
        val quiz = client.send("/api/quiz/start", start)
        val ids = quiz["questions"].values().map { it["id"].asString() }
        assertEquals(4, ids.size)
        // Every question gets the same answer, so some are right and some wrong. The score must
        // match however many were right.
        val first = ids.map { client.send("/api/quiz/answer", """{"quizId":"${quiz["id"].asString()}","questionId":"$it","choice":0,"line":1,"order":[0,1,2],"code":"add"}""") }
        assertTrue(first.all { it["explanation"].asString().isNotBlank() })
        assertEquals(first.count { it["correct"].asBoolean() }, client.tree("/api/quiz/score?scope=shop")["correct"].asInt())
        val again = client.send("/api/quiz/start", """{"retake":"${quiz["id"].asString()}"}""")["id"].asString()
        ids.zip(first).forEach { (id, was) ->
            val right = (was["expected"] as ObjectNode).deepCopy().put("quizId", again).put("questionId", id)
            assertTrue(client.send("/api/quiz/answer", Json.write(right))["correct"].asBoolean())
        }
        assertEquals(4, client.tree("/api/quiz/$again")["score"].asInt())
        assertEquals(2, client.tree("/api/quiz/results?scope=shop").size())
        // Both quizzes count: 4 answers in the first and 4 in the retake give 8.
        assertEquals(8, client.tree("/api/quiz/stats?scope=shop")["score"]["answered"].asInt())
        // The retake is complete, so another answer to it is refused with 409.
        assertEquals(409, client.post("/api/quiz/answer") { contentType(ContentType.Application.Json); setBody("""{"quizId":"$again","questionId":"${ids[0]}","choice":0}""") }.status.value)
    }

    @Test
    fun `stamps are earned once and listed by scene`() = served { client ->
        val stamp = client.send("/api/stamps", """{"scene":"intro","stamp":"first-step"}""")
        // Sending the same scene and stamp again returns the same record, so a stamp is earned
        // once.
        assertEquals(stamp, client.send("/api/stamps", """{"scene":"intro","stamp":"first-step"}"""))
        client.send("/api/stamps", """{"scene":"loops","stamp":"done"}""")
        assertEquals(listOf("first-step"), client.tree("/api/stamps?scene=intro")["stamps"].values().map { it["stamp"].asString() })
        // The list is filtered to the intro scene, while total counts stamps across all scenes.
        assertEquals(2, client.tree("/api/stamps?scene=intro")["total"].asInt())
        // A blank scene is refused with an error code of STAMP.
        assertEquals("STAMP", client.send("/api/stamps", """{"scene":" ","stamp":"x"}""")["code"].asString())
    }

    @Test
    fun `a small script is traced step by step`() = served { client ->
        val run = client.send("/api/trace/run", Json.write(mapOf("script" to "n = int(input())\nfor i in range(n):\n    n += i\nprint(n)\n", "input" to "3")))
        assertEquals("6", run["output"].asString().trim())
        assertEquals("6", run["steps"].values().last()["locals"]["n"].asString())
        assertTrue(run["steps"].values().any { it["line"].asInt() == 3 })
        assertTrue("ZeroDivisionError" in client.send("/api/trace/run", """{"script":"1/0"}""")["errors"][0].asString())
        // A body without a script returns this message among the errors instead of running
        // anything.
        assertEquals("Send the trace to run.", client.send("/api/trace/run", "{}")["errors"][0].asString())
    }

    @Test
    fun `Manim is probed, installed and set`() = served { client ->
        val stub = Path.of("stubs/manimgl.py").toAbsolutePath()
        client.put("/api/manim/settings") { contentType(ContentType.Application.Json); setBody("""{"python":"/nonexistent/python"}""") }
        // refresh=1 forces a new probe. A python path that does not exist reports not ready.
        assertEquals(false, client.tree("/api/manim/status?refresh=1")["ready"].asBoolean())
        client.put("/api/manim/settings") { contentType(ContentType.Application.Json); setBody("""{"python":"$stub","quality":"low"}""") }
        // The install reply is an event stream of log lines followed by a status event that
        // reports ready.
        val install = client.post("/api/manim/install").bodyAsText()
        assertTrue("event: log" in install && "Successfully installed manimgl" in install)
        assertTrue(""""ready":true""" in install.substringAfter("event: status"))
        assertEquals("$stub", client.tree("/api/manim/settings")["python"].asString())
    }

    @Test
    fun `without a folder nothing is taught, and the gym runs only its languages`() = served(open = false) { client ->
        assertEquals(409, client.get("/api/course").status.value)
        assertEquals(409, client.post("/api/quiz/start") { contentType(ContentType.Application.Json); setBody("{}") }.status.value)
        assertEquals(400, client.post("/api/gym/rep") { contentType(ContentType.Application.Json); setBody("""{"problemId":"sum","language":"cobol"}""") }.status.value)
        val rep = client.send("/api/gym/rep", """{"problemId":"sum"}""")["id"].asString()
        // A Python error raised by the program is reported in the case's error field rather than
        // as a failed request.
        assertTrue("ValueError" in client.send("/api/gym/rep/$rep/run", code("int('x')"))["cases"][0]["error"].asString())
    }
}
