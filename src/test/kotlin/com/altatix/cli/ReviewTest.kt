/*
 * Runs the App end to end against two Python servers, one answering as GitHub and one as the
 * model, over a temporary repository whose feature branch edits src/app.py. Each test opens that
 * folder through servedWithStubs and drives JSON endpoints with send and read. It polls changing
 * state with until and takes one socket frame with first. The fields start both servers and build
 * the repository when the instance is created, and stopStubs kills the servers after each test.
 * The tests cover sign-in and pull requests, model drafts, briefings and diagrams, rules, commit
 * and push, requirements, investigations, the change page and refusals.
 */
package com.altatix.cli

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class ReviewTest {
    /**
     * Temporary directory used as the App's data directory and for the GitHub server's github.json
     * state file; one test also points user.home at it.
     */
    private val data = Files.createTempDirectory("wtfcode-review")
    /**
     * Starts on main with one commit holding a two-line src/app.py; init adds the feature branch
     * on top of it.
     */
    private val repo = repository("src/app.py" to "def total(xs):\n    return sum(xs)\n")
    /**
     * Binding port 0 and closing at once yields a port the system reported free; the server
     * started below then listens on it.
     */
    private val llmPort = ServerSocket(0).use { it.localPort }
    private val githubPort = ServerSocket(0).use { it.localPort }
    /**
     * q and range carry the same base and head, one as a query string and one as JSON.
     */
    private val q = "base=main&head=feature"
    private val cr = "/api/codereview"
    private val req = "/api/bugreview/requirements"
    private val inv = "/api/investigator"
    /**
     * A JSON fragment without braces, spliced into bodies: "{$range}" becomes
     * {"base":"main","head":"feature"}, and further fields follow it after a comma.
     */
    private val range = """"base":"main","head":"feature""""
    /**
     * Both servers start while the instance is built; started waits for each to print its first
     * line before going on.
     */
    private val stubs = listOf(
        started("stubs/llm.py", "--port", "$llmPort"),
        started("stubs/github.py", "--port", "$githubPort", "--repo", "ada/demo=$repo", "--state", "$data/github.json"),
    )

    init {
        // The origin names the same owner and repository the GitHub server receives through
        // --repo.
        git(repo, "remote", "add", "origin", "https://github.com/ada/demo.git")
        // -b creates feature from main's single commit, so after init the repository holds two
        // commits, the count the week reports.
        git(repo, "checkout", "-qb", "feature")
        write(repo, "src/app.py" to "def total(xs):\n    # TODO say why\n    return sum(xs or [])\n")
        git(repo, "commit", "-qam", "Allow no items")
    }

    /**
     * Kills the Python servers after each test; the temporary directories stay on disk.
     */
    @AfterTest
    fun stopStubs() = stubs.forEach { it.destroy() }

    /**
     * Defaults to the shared repository; the commit test passes a folder of its own.
     */
    private fun served(folder: Path = repo, test: suspend (HttpClient) -> Unit) = servedWithStubs(data, folder, githubPort, llmPort, test)

    /**
     * Polls path up to 200 times 100 ms apart, about 20 seconds, returning the first response done
     * accepts and failing the test otherwise.
     */
    private suspend fun HttpClient.until(path: String, done: (JsonNode) -> Boolean): JsonNode {
        repeat(200) { read(path).let { if (done(it)) return it }; Thread.sleep(100) }
        error("$path did not settle")
    }

    /**
     * Opens the socket, keeps only its first frame parsed as JSON, then leaves the block so the
     * socket closes; a non-text first frame fails the cast.
     */
    private suspend fun HttpClient.first(path: String): JsonNode {
        var sent: JsonNode? = null
        webSocket(path) { sent = Json.mapper.readTree((incoming.receive() as Frame.Text).readText()) }
        return sent!!
    }

    /**
     * Walks the device login: the first call answers pending with a verification address and user
     * code. The test opens that address with the code, as the user would, and polling then waits
     * for signedIn. Without sign-in the pulls endpoint answers 401.
     */
    private suspend fun HttpClient.signIn() {
        val login = send("/api/github/login", "{}").tree()
        assertEquals("pending", login["state"].asString())
        URI("${login["verificationUri"].asString()}?user_code=${login["userCode"].asString()}").toURL().readText()
        until("/api/github/login") { it["state"].asString() == "signedIn" }
    }

    @Test
    fun `GitHub sign-in, pull requests, the week and a posted review`() = served { client ->
        client.signIn()
        // The fresh state file holds no pull requests, so the one created here is number 1, which
        // fetch and post use below.
        assertEquals(1, client.send("/api/github/pulls/create", """{"title":"Allow no items","base":"main","head":"feature"}""").tree()["number"].asInt())
        assertEquals("Allow no items", client.read("/api/github/pulls?state=open&refresh=true")["pulls"][0]["title"].asString())
        // Fetching pull 1 reports a head equal to the local feature commit, compared with git's
        // trimmed rev-parse output.
        assertEquals(git(repo, "rev-parse", "feature"), client.send("/api/github/pulls/fetch", """{"number":1}""").tree()["head"].asString())
        val week = client.read("/api/github/week?refresh=true")
        assertEquals(1, week["opened"].asInt())
        assertEquals(2, week["commits"].asInt())
        assertEquals("week", client.first("/api/github/week/live")["type"].asString())
        // A draft comment must exist before posting; the refusal test expects 409 when there is
        // nothing to post.
        client.send("$cr/comment/add", """{$range,"path":"src/app.py","line":2,"body":"Say why."}""")
        assertEquals(1, client.send("$cr/post", """{$range,"number":1}""").tree()["comments"].asInt())
    }

    /**
     * Starting a draft answers running at once while the model works in the background, so the
     * test reads the first live frame and then polls the runs until the first one is done.
     */
    @Test
    fun `drafts are written by the model, edited, kept and restored`() = served { client ->
        assertEquals("running", client.send("$cr/draft", "{$range}").tree()["state"].asString())
        assertEquals("progress", client.first("$cr/draft/live?$q")["type"].asString())
        val run = client.until("$cr/runs?$q") { it[0]["state"].asString() == "done" }[0]
        // The answer comes from the model server, whose replies contain "You asked".
        assertTrue("You asked" in client.read("$cr/runs/item?$q&id=${run["id"].asString()}")["answer"].asString())
        // comment/add answers with the draft's comments; the new one's id is what comment uses to
        // replace its body.
        val added = client.send("$cr/comment/add", """{$range,"path":"src/app.py","line":2,"body":"Why?"}""").tree()["comments"][0]
        client.send("$cr/comment", """{$range,"id":"${added["id"].asString()}","body":"Say why."}""")
        assertEquals("Say why.", client.read("$cr/draft?$q")["comments"][0]["body"].asString())
        // Clearing answers state none but keeps the cleared draft in history, and restoring its
        // first entry brings back the summary set here.
        client.send("$cr/draft/update", """{$range,"summary":"Fine."}""")
        assertEquals("none", client.send("$cr/draft/clear", "{$range}").tree()["state"].asString())
        val kept = client.read("$cr/history?$q")[0]["id"].asString()
        assertEquals("Fine.", client.send("$cr/history/restore", """{$range,"id":"$kept"}""").tree()["summary"].asString())
        // Deleting the only run answers the remaining runs, an empty list.
        assertEquals(0, client.send("$cr/runs/delete", """{$range,"id":"${run["id"].asString()}"}""").tree().size())
    }

    @Test
    fun `briefing, sneak, steps, captions and diagrams of a change`() = served { client ->
        assertEquals(5, client.read("$cr/lenses").size())
        assertEquals("src/app.py", client.read("$cr/briefing?$q")["files"][0]["path"].asString())
        assertTrue("TODO" in client.read("$cr/sneak?$q")[0]["preview"].asString())
        // steps and captions are POSTs taking the range in the body, while briefing and sneak read
        // it from the query.
        assertTrue(client.send("$cr/sneak/steps", """{$range}""").tree()["steps"].size() > 0)
        assertTrue(client.send("$cr/briefing/captions", """{$range}""").tree()["captions"].has("src/app.py"))
        assertTrue("app.py +2 -1" in client.read("$cr/diagram?$q")["mermaid"].asString())
        assertTrue("```mermaid" in client.read("$cr/diagram/markdown?$q&kind=commits")["markdown"].asString())
    }

    /**
     * Saving a review rule answers the list of rules, so deleting that one leaves an empty list.
     */
    @Test
    fun `review rules, the rule profile and custom rules run on the change`() = served { client ->
        val rule = client.send("$cr/rules", """{"title":"Docs","text":"Public functions say why."}""").tree()[0]["id"].asString()
        assertEquals(0, client.send("$cr/rules/delete", """{"id":"$rule"}""").tree().size())
        client.send("$cr/analysis/rules/save", """{"title":"Open TODO","pattern":"TODO","message":"Finish it."}""")
        val found = client.read("$cr/analysis?$q")["findings"]
        assertEquals("src/app.py:2", "${found[0]["path"].asString()}:${found[0]["line"].asInt()}")
        // Triage goes through the model and adds a verdict to each finding.
        assertTrue(client.send("$cr/analysis/triage", """{$range}""").tree()["findings"][0].has("verdict"))
        assertTrue(client.send("$cr/analysis/profile/propose").tree()["proposal"]["rules"].size() > 0)
        assertEquals("Tests", client.send("$cr/analysis/profile", """{"rules":["Tests"]}""").tree()["profile"]["rules"][0].asString())
        // Clearing the profile sets it to JSON null.
        assertTrue(client.send("$cr/analysis/profile/clear").tree()["profile"].isNull)
        assertTrue(client.send("$cr/analysis/rules/draft", """{"description":"print calls"}""").tree()["pattern"].asString().isNotEmpty())
        val id = client.read("$cr/analysis/rules")["rules"][0]["id"].asString()
        assertEquals(0, client.send("$cr/analysis/rules/delete", """{"id":"$id"}""").tree()["rules"].size())
    }

    @Test
    fun `commit status, message, commit and push`() {
        // A bare remote and a work repository with a.txt changed but uncommitted, so the commit
        // status lists exactly that path.
        val remote = Files.createTempDirectory("wtfcode-remote").also { git(it, "init", "-q", "--bare") }
        val work = repository("a.txt" to "a\n").also { git(it, "remote", "add", "origin", "$remote"); write(it, "a.txt" to "b\n") }
        served(work) { client ->
            assertEquals("""["a.txt"]""", client.read("/api/git/commit")["files"].toString())
            assertTrue("You asked" in client.send("/api/git/commit/message", """{"paths":["a.txt"]}""").tree()["message"].asString())
            client.send("/api/git/commit", """{"message":"Say b","paths":["a.txt"]}""")
            // The work repository was made on main, so the push lands on main in the bare remote,
            // whose latest subject is then read.
            client.send("/api/git/push")
            assertEquals("Say b", git(remote, "log", "-1", "--format=%s", "main"))
        }
    }

    /**
     * Requirements move open, confirmed, then skipped; once confirmed, save is refused with 409.
     */
    @Test
    fun `bug review canvas, requirements and a test agent`() = served { client ->
        assertEquals("src/app.py", client.read("/api/bugreview/canvas?$q")["files"][0]["path"].asString())
        assertEquals("open", client.send("$req/open?$q").tree()["state"].asString())
        val source = client.send("$req/source", """{$range,"kind":"text","text":"No items sum to 0."}""").tree()
        client.send("$req/source/remove?$q&id=${source["sources"][0]["id"].asString()}")
        client.send("$req/save", """{$range,"requirements":"total([]) is 0"}""")
        assertEquals("confirmed", client.send("$req/confirm?$q").tree()["state"].asString())
        assertEquals(409, client.send("$req/save", """{$range,"requirements":"x"}""").status.value)
        // Reopens, then skips, asserting only the state the skip answers.
        assertEquals("skipped", client.send("$req/reopen?$q").let { client.send("$req/skip?$q") }.tree()["state"].asString())
        // The agent runs the Python script at stubs/agent.py, with its config directory inside the
        // temporary data directory.
        client.send("/api/agent/launch", """{"provider":"claude-code","command":"${Path.of("stubs/agent.py").toAbsolutePath()}","env":{"CLAUDE_CONFIG_DIR":"$data"}}""")
        assertEquals("running", client.send("/api/bugreview/test", """{$range}""").tree()["state"].asString())
        assertEquals("progress", client.first("/api/bugreview/test/live?$q")["type"].asString())
        assertTrue(client.until("/api/bugreview/test?$q") { it["state"].asString() == "done" }["log"].size() > 0)
        // A second test run is started and stopped straight away; polling then waits for any state
        // but running and expects stopped.
        client.send("/api/bugreview/test", """{$range,"focus":"-\nRUN sleep 30"}""").also { client.send("/api/bugreview/test/stop?$q") }
        assertEquals("stopped", client.until("/api/bugreview/test?$q") { it["state"].asString() != "running" }["state"].asString())
    }

    @Test
    fun `an investigation names its suspects, which take verdicts, checks and notes`() = served { client ->
        val root = """"root":"$repo""""
        assertEquals("""["src/app.py"]""", client.send("$inv/scene", """{$root,"report":"app.py fails"}""").tree()["files"].toString())
        // The socket is opened before start is sent, so the new investigation's first progress
        // frame arrives on it and its id can be read.
        var progress: JsonNode? = null
        client.webSocket("$inv/live") {
            client.send("$inv/start", """{$root,"report":"total fails at src/app.py:2 with None"}""")
            progress = Json.mapper.readTree((incoming.receive() as Frame.Text).readText())
        }
        val id = progress!!["progress"]["id"].asString()
        val case = client.until("$inv/detail?root=$repo&id=$id") { it["state"].asString() == "done" }
        assertEquals(2, case["analysis"]["rootCause"]["line"].asInt())
        // A verdict on a suspect counts as decided in the list.
        client.send("$inv/verdict", """{$root,"id":"$id","suspect":"src/app.py","verdict":"confirmed"}""")
        assertEquals(1, client.read("$inv/list?root=$repo")["items"][0]["decided"].asInt())
        client.send("$inv/check", """{$root,"id":"$id","suspect":"src/app.py"}""")
        client.send("$inv/note", """{$root,"id":"$id","text":"Seen on Mondays."}""")
        assertEquals(5, client.send("$inv/engage", """{$root,"id":"$id","question":"Why?"}""").tree()["evidence"].size())
        // Deleting the only investigation leaves the list empty.
        assertEquals(0, client.send("$inv/delete", """{$root,"id":"$id"}""").tree()["items"].size())
    }

    @Test
    fun `a change page is rendered and exported, and the projector sums the change up`() {
        // user.home points at the temporary data directory for the duration, so any path the app
        // takes from it falls inside; finally restores it even when an assertion fails.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", "$data")
        try {
            served { client ->
                assertEquals("Allow no items", client.read("$cr/presentation?$q")["title"].asString())
                assertTrue("TODO say why" in client.get("$cr/presentation/page?$q").bodyAsText())
                val export = client.send("$cr/presentation/export", """{$range}""").tree()
                assertTrue(Files.readString(Path.of(export["file"].asString())).contains("Allow no items"))
                // The only changed file lies in src, so the first area's folder is src.
                assertEquals("src", client.read("/api/projector/summary?$q")["areas"][0]["folder"].asString())
            }
        } finally {
            System.setProperty("user.home", home)
        }
    }

    /**
     * Each call lacks something: pulls without sign-in give 401, an unknown pull state gives code
     * GITHUB_QUERY, a bad week end gives 400, posting with no comments and confirming unsaved
     * requirements give 409, and unknown ids give 404.
     */
    @Test
    fun `refusals of bad queries, no sign-in, nothing to post and unknown cases`() = served { client ->
        assertEquals(401, client.get("/api/github/pulls").status.value)
        assertEquals("GITHUB_QUERY", client.get("/api/github/pulls?state=merged").tree()["code"].asString())
        assertEquals(400, client.get("/api/github/week?end=monday").status.value)
        assertEquals(409, client.send("$cr/post", """{$range,"number":1}""").status.value)
        assertEquals(409, client.send("$req/confirm?$q").status.value)
        assertEquals(404, client.send("$req/source", """{$range,"kind":"session","id":"gone"}""").status.value)
        assertEquals(404, client.get("$inv/detail?root=$repo&id=00000000-0000-0000-0000-000000000000").status.value)
    }
}
