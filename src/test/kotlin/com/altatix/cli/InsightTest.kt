/*
 * Exercises the dashboard, timeline, branch and repository choice, and GitHub account and retro
 * endpoints. Two Python stub processes run beside the app: a model stub on llmPort, and a GitHub
 * stub on githubPort that maps a repository slug to repo and keeps its state in data/github.json.
 * init builds a known history. main gets a fix commit and a feat commit from two authors, then a
 * feature branch gets one refactor commit, and main is checked out again. The counts asserted
 * below depend on that history. The stubs are destroyed after every test.
 */
package com.altatix.cli

import com.altatix.cli.controller.insight.DashboardController
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InsightTest {
    private val data = Files.createTempDirectory("wtfcode-insight")
    private val repo = repository("src/app.py" to "def total(xs):\n    return sum(xs)\n", "README.md" to "# Demo\n")
    /**
     * The port is found by opening and closing ServerSocket(0), then handed to the stub with
     * --port.
     */
    private val llmPort = ServerSocket(0).use { it.localPort }
    private val githubPort = ServerSocket(0).use { it.localPort }
    private val d = "/api/dashboard"
    /**
     * The stubs start when the class is constructed, so every test instance launches its own pair.
     * stopStubs kills them afterwards.
     */
    private val stubs = listOf(
        started("stubs/llm.py", "--port", "$llmPort"),
        started("stubs/github.py", "--port", "$githubPort", "--repo", "ada/demo=$repo", "--state", "$data/github.json"),
    )

    init {
        // The origin URL names the same owner/name slug that the GitHub stub was given with
        // --repo.
        git(repo, "remote", "add", "origin", "https://github.com/ada/demo.git")
        commit(repo, "Bo", "fix: empty lists", "src/app.py" to "def total(xs):\n    return sum(xs or [])\n", "tests/test_app.py" to "assert True\n")
        commit(repo, "Cy", "feat: add a guide", "docs/guide.md" to "Use it.\n")
        // After this, feature is one commit ahead of main's three commits, the initial one plus
        // the fix and the feat. Switching back to main keeps the refactor out of the default view,
        // so pulse reports 4 commits only after feature is chosen.
        git(repo, "checkout", "-qb", "feature")
        commit(repo, "Bo", "refactor: name things", "src/app.py" to "def total(items):\n    return sum(items or [])\n")
        git(repo, "checkout", "-q", "main")
    }

    private fun commit(dir: Path, who: String, subject: String, vararg files: Pair<String, String>) {
        write(dir, *files)
        git(dir, "add", "-A")
        // The -c options set the author for this single commit only, so two authors appear without
        // changing repository config.
        git(dir, "-c", "user.name=$who", "-c", "user.email=$who@example.com", "commit", "-qm", subject)
    }

    @AfterTest
    fun stopStubs() = stubs.forEach { it.destroy() }

    private fun served(folder: Path = repo, test: suspend (HttpClient) -> Unit) = servedWithStubs(data, folder, githubPort, llmPort, test)

    /** The (id, type, data) of each event of an SSE body. */
    private fun events(sse: String) = sse.split("\n\n").filter { "event: " in it }.map { block ->
        val fields = block.lines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // For a block "id: 1\nevent: started\ndata: {...}", each line is split at its first ": ",
        // giving ("1", "started", parsed data). The id may be null, but getValue throws if event
        // or data is missing.
        Triple(fields["id"], fields.getValue("event"), Json.mapper.readTree(fields.getValue("data")))
    }

    @Test
    fun `codebase and author cards, people, a commit and avatars`() = served { client ->
        for (card in DashboardController.CARDS) assertEquals(200, client.get("$d/codebase/$card?limit=5").status.value, card)
        for (card in DashboardController.AUTHOR_CARDS) assertEquals(200, client.get("$d/authors/$card?author=Bo&with=Ada").status.value, card)
        // main's history holds three distinct authors.
        assertEquals(3, client.read("$d/codebase/pulse")["authors"].asInt())
        assertEquals("src/app.py", client.read("$d/codebase/hot-spots")[0]["path"].asString())
        assertEquals(listOf("Bo"), client.read("$d/authors?q=b").toList().map { it["author"].asString() })
        // Work is counted by the subject prefix of the author's commits on main. The refactor sits
        // on feature, so only one fix is counted.
        assertEquals(mapOf("fix" to 1), Json.mapper.convertValue(client.read("$d/authors/work?author=Bo"), Map::class.java))
        assertEquals(listOf("Ada", "Bo"), client.read("$d/team?person=Ada&person=Bo").toList().map { it["author"].asString() })
        assertEquals(3, client.read("$d/team/scores").size())
        val sha = git(repo, "rev-parse", "HEAD~1")
        // An 8-character prefix of HEAD~1, the fix commit, is enough to find it. That commit
        // touched two files.
        val commit = client.read("$d/commit?sha=${sha.take(8)}")
        assertEquals("fix: empty lists" to 2, commit["subject"].asString() to commit["files"].size())
        val avatar = client.get("$d/avatar?author=Bo")
        assertEquals("image/svg+xml", avatar.headers["Content-Type"])
        // An author with no avatar gets 204 with no body, not an error.
        assertEquals(204, client.get("$d/avatar?author=Nobody").status.value)
    }

    @Test
    fun `branches are listed and the chosen one is read`() = served { client ->
        assertEquals(listOf("feature", "main"), client.read("$d/branches")["branches"].toList().map { it.asString() })
        assertEquals("feature", client.put("$d/branch") { setBody("""{"name":"feature"}""") }.tree()["chosen"].asString())
        assertEquals(4, client.read("$d/codebase/pulse")["commits"].asInt())
        assertEquals(404, client.put("$d/branch") { setBody("""{"name":"nope"}""") }.status.value)
    }

    @Test
    fun `insights, reviews and chats through the model, streamed and resumed`() = served { client ->
        assertTrue("stub-echo" in client.send("$d/authors/insights?author=Bo").tree()["text"].asString())
        val stream = events(client.send("$d/authors/review/stream?author=Bo").bodyAsText())
        // A streamed review sends a started event with id 1, whose data carries the turn, then an
        // answer event with id 2.
        assertEquals(listOf("1" to "started", "2" to "answer"), stream.map { it.first to it.second })
        val turn = stream[0].third["turn"].asString()
        // With Last-Event-ID 1, the turn replays only the events after id 1, so the answer comes
        // back unchanged.
        val resumed = events(client.get("$d/authors/turn?turn=$turn") { header("Last-Event-ID", "1") }.bodyAsText())
        assertEquals(listOf("2" to stream[1].third), resumed.map { it.first to it.third })
        // The kept review is answered again until a fresh one is asked for.
        assertEquals(stream[1].third["text"], client.post("$d/authors/review?author=Bo").tree()["text"])
        assertEquals(stream[1].third["text"], client.read("$d/authors/review?author=Bo")["text"])
        val chat = """{"question":"What did Bo fix?","history":[{"role":"user","text":"Hi"}],"about":"src/app.py"}"""
        assertTrue("What did Bo fix?" in client.send("$d/authors/chat?author=Bo", chat).tree()["text"].asString())
        assertEquals("answer", events(client.send("$d/authors/chat/stream?author=Bo", chat).bodyAsText()).last().second)
    }

    @Test
    fun `GitHub account of an author and the week's retro`() = served { client ->
        val login = client.send("/api/github/login", "{}").tree()
        // Opening the verification URI with the user code completes the device login at the stub,
        // and the loop below polls every 100 ms until the state turns signedIn.
        URI("${login["verificationUri"].asString()}?user_code=${login["userCode"].asString()}").toURL().readText()
        while (client.read("/api/github/login")["state"].asString() != "signedIn") delay(100)
        val account = client.put("$d/github-account?author=Bo") { setBody("""{"login":"stand-in-user"}""") }.tree()
        assertEquals(listOf("stand-in-user", "stand-in-user"), listOf(account["login"].asString(), account["viewer"].asString()))
        assertTrue(account["pulls"].isArray)
        assertEquals("stand-in-user", client.read("$d/github-account?author=Bo")["login"].asString())
        assertEquals(0, client.read("/api/github/week/retro")["parts"].size())
        val written = client.post("/api/github/week/retro?part=wins").tree()
        assertEquals("ada/demo", written["week"]["repository"].asString())
        // Only the requested part is written, so parts holds a single key.
        assertEquals(listOf("wins"), written["parts"].propertyNames().toList())
        assertEquals(written["parts"], client.read("/api/github/week/retro")["parts"])
    }

    @Test
    fun `timeline, week, tree and a summary told to the live socket`() = served { client ->
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        assertEquals(3, client.read("/api/timeline")["weeks"][0]["commits"].asInt())
        assertEquals("feat: add a guide", client.read("/api/timeline/week?start=$today")["commits"][0]["subject"].asString())
        // The tree at index 2, the oldest of main's three commits, holds only the two starting
        // files.
        assertEquals(listOf("README.md", "src/app.py"), client.read("/api/timeline/tree?index=2")["files"].toList().map { it.asString() })
        client.webSocket("/api/timeline/live") {
            // The summary request waits 300 ms so the socket is listening first. With write=true,
            // the socket then receives a writing frame and a done frame.
            launch { delay(300); client.get("/api/timeline/summary?start=$today&write=true") }
            val told = List(2) { Json.mapper.readTree((incoming.receive() as Frame.Text).readText())["writing"] }
            assertEquals(listOf("writing", "done"), told.map { it["state"].asString() })
        }
        assertTrue("feat: add a guide" in client.read("/api/timeline/summary?start=$today")["summary"].asString())
    }

    @Test
    fun `repositories of the folder are listed and the chosen one is read`() {
        val folder = Files.createTempDirectory("wtfcode-repos")
        // Moving two repositories under one folder makes a parent folder that holds several
        // repositories, listed by name.
        Files.move(repository("a.txt" to "a\n"), folder.resolve("a"))
        Files.move(repository("b.txt" to "b\n"), folder.resolve("b"))
        served(folder) { client ->
            assertEquals(listOf("a", "b"), client.read("/api/git/repositories")["repositories"].toList().map { it.asString() })
            assertEquals("b", client.put("/api/git/repository") { setBody("""{"repo":"b"}""") }.tree()["chosen"].asString())
            assertEquals("b.txt", client.read("/api/timeline/tree?index=0")["files"][0].asString())
            assertEquals(404, client.put("/api/git/repository") { setBody("""{"repo":"c"}""") }.status.value)
        }
    }

    @Test
    fun `refusals of unknown cards, ranges, authors, turns and parts`() = served { client ->
        val unknown = client.get("$d/authors/nope?author=Bo")
        assertEquals(404, unknown.status.value)
        assertTrue("compare" in unknown.bodyAsText())
        // The rest checks the refusals. An unknown range, a missing author, a non-numeric index or
        // an unknown part is answered with 400, and an unknown author or turn with 404.
        assertEquals(400, client.get("$d/codebase/pulse?range=soon").status.value)
        assertEquals(400, client.get("$d/authors/summary").status.value)
        assertEquals(404, client.get("$d/authors/summary?author=Nobody").status.value)
        assertEquals(404, client.get("$d/authors/turn?turn=nope").status.value)
        assertEquals(400, client.send("$d/authors/review/stream").status.value)
        assertEquals(400, client.get("/api/timeline/tree?index=x").status.value)
        assertEquals(400, client.post("/api/github/week/retro?part=nope").status.value)
        assertEquals(400, client.get("/api/github/week/retro?end=soon").status.value)
    }
}
