/*
 * Exercises the find-bugs command in this process against a temporary data directory, a small git
 * repository and a local HTTP server that answers with one heading. Every test goes through fb,
 * which redirects System.out and System.err into buffers, runs FindBugsCommand with WTFCODE_HOME
 * pointing at data, restores the streams and returns the exit code and both outputs. Several tests
 * chain commands that share that data directory. For example, plan writes lines that skip, test,
 * run and hunt then read back, and web files a run that result and tests find afterwards. The
 * assertions treat exit 0 as success, 1 as a failed flow, 2 as rejected arguments or input, and 3
 * as a refused or unknown target.
 */
package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsCommand
import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class FindBugsTest {
    /**
     * Every fb call gets this directory through WTFCODE_HOME, so what one command stores is seen
     * by later commands in the same test. JUnit builds a new instance per test, so each test
     * starts from an empty directory.
     */
    private val data = Files.createTempDirectory("wtfcode-fb")
    /**
     * Port 0 makes the OS pick a free port. Every path is answered with 200 and the heading that
     * the flow's assertVisible looks for. A length of 0 in sendResponseHeaders lets the body be
     * streamed without a fixed size.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<h1>Welcome</h1>".toByteArray()) } }
        start()
    }
    private val flow = "url: http://127.0.0.1:${site.address.port}/\n---\n- launchApp\n- assertVisible: \"Welcome\"\n"
    /**
     * The backslash keeps Kotlin from templating, so the Makefile receives a literal $(TESTS) in
     * its test target.
     */
    private val folder = repository(".maestro/home.yaml" to flow, "Makefile" to "test:\n\tsh \$(TESTS)\n", "t/ok.sh" to "echo '1 passed'\n")

    /**
     * json parses out each time it is read. A command that printed nothing or plain text only
     * fails when a test asks for json.
     */
    private class Said(val code: Int, val out: String, val err: String) {
        val json: JsonNode get() = Json.mapper.readTree(out)
    }

    /** Runs `find-bugs args` in this process, with [stdin], and what it printed. */
    private fun fb(vararg args: String, stdin: String = "", app: String? = null): Said {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val (stdout, stderr) = System.out to System.err
        // Autoflush is on so everything printed is already in the buffers when toString reads
        // them.
        System.setOut(PrintStream(out, true)); System.setErr(PrintStream(err, true))
        try {
            // WTFCODE_APP is added only when app is given. Otherwise the command runs with no app
            // address at all.
            val env = mapOf("WTFCODE_HOME" to "$data") + (app?.let { mapOf("WTFCODE_APP" to it) } ?: emptyMap())
            val code = FindBugsCommand(env, ByteArrayInputStream(stdin.toByteArray())).run(args.toList())
            return Said(code, out.toString(), err.toString())
        } finally {
            // The streams are restored in finally so that a throwing command does not leave the
            // test runner's output captured.
            System.setOut(stdout); System.setErr(stderr)
        }
    }

    /**
     * The plan has two checks. Check 1 ties the Maestro flow at level UI, and check 2 ties the
     * shell script with no level. Tests read them as lines[0] and lines[1] in this order.
     */
    private val plan = """{"checks":[{"id":"1","change":"home page","level":"UI","why":"it greets","test":".maestro/home.yaml"},{"id":"2","change":"sums","why":"math","test":"t/ok.sh"}]}"""

    @Test
    fun `guide prints a page, else the whole guide`() {
        assertTrue(fb("guide", "plan").out.startsWith("Plan:"))
        assertTrue("Pages:" in fb("guide", "nothing").out)
    }

    @Test
    fun `learn keeps a fact that knowledge lists and forget drops`() {
        fb("learn", "$folder", "-", stdin = """[{"key":"home","kind":"NAVIGATION","fact":"Home greets"}]""")
        assertEquals("home", fb("knowledge", "$folder").json["facts"][0]["key"].asString())
        assertTrue(fb("forget", "$folder", "home").json["forgotten"].asBoolean())
        // A bare JSON array of facts is accepted. A key containing a space is rejected with exit
        // 2.
        assertEquals(2, fb("learn", "$folder", "-", stdin = """{"facts":[{"key":"a b","fact":"x"}]}""").code)
    }

    @Test
    fun `changes lists what the working tree changed`() {
        write(folder, "t/ok.sh" to "echo changed\n")
        assertEquals("modified", fb("changes", "$folder").json["files"][0]["status"].asString())
        // An unknown base ref such as nope is answered with exit 3, not with an empty list.
        assertEquals(3, fb("changes", "$folder", "nope", "HEAD").code)
    }

    @Test
    fun `setup lists the needs and install refuses an unknown one`() {
        assertTrue(fb("setup").json.any { it["id"].asString() == "maestro" })
        assertEquals(2, fb("install", "nothing").code)
    }

    @Test
    fun `runners need the app and say how to go on without it`() {
        val said = fb("runners", "$folder")
        assertEquals(3, said.code)
        assertTrue("Go on without them" in said.err)
    }

    @Test
    fun `origins finds the local HTTP app`() {
        assertTrue(fb("origins").json.any { it["port"].asInt() == site.address.port })
    }

    @Test
    fun `devices lists the attached devices`() = assertTrue(fb("devices").json.isArray)

    @Test
    fun `tests lists the saved flows with their last run`() {
        val run = fb("web", "$folder", ".maestro/home.yaml").json["id"].asString()
        val saved = fb("tests", "$folder").json[0]
        assertEquals(".maestro/home.yaml" to run, saved["path"].asString() to saved["last"]["id"].asString())
    }

    @Test
    fun `plan, skip and hunt keep each line's state`() {
        // Before any plan exists, hunt has nothing to report and exits 3.
        assertEquals(3, fb("hunt", "$folder").code)
        assertEquals("OPEN", fb("plan", "$folder", "-", stdin = plan).json["lines"][0]["state"].asString())
        // The words after the check id are joined with spaces into the skip reason, which hunt
        // shows as "covered elsewhere".
        fb("skip", "$folder", "2", "covered", "elsewhere")
        assertEquals("covered elsewhere", fb("hunt", "$folder").json["lines"][1]["skipped"].asString())
        // Skipping a check id that the plan lacks is refused with 3.
        assertEquals(3, fb("skip", "$folder", "9", "why").code)
    }

    @Test
    fun `test runs the project's own command and files the run on its line`() {
        fb("plan", "$folder", "-", stdin = plan)
        val said = fb("test", "$folder", "t/ok.sh")
        assertEquals(0 to "2", said.code to said.json["check"].asString())
        assertEquals(said.json["id"], fb("hunt", "$folder").json["lines"][1]["runs"][0])
    }

    @Test
    fun `run runs a flow where it belongs and checks the lines it names`() {
        fb("plan", "$folder", "-", stdin = plan)
        val said = fb("run", "$folder", ".maestro/home.yaml", "--check", "1")
        assertEquals(0 to "PASSED", said.code to fb("hunt", "$folder").json["lines"][0]["state"].asString())
        assertEquals(3, fb("run", "$folder", ".maestro/home.yaml", "--check", "7").code)
        // Here --wait 5 is rejected as a bad argument with 2.
        assertEquals(2, fb("run", "$folder", ".maestro/home.yaml", "--wait", "5").code)
        // A flow from stdin whose header names an appId rather than a url is refused with 3.
        assertEquals(3, fb("run", "$folder", "-", stdin = "appId: com.example\n---\n- launchApp\n").code)
    }

    @Test
    fun `result reads a kept verdict`() {
        val id = fb("web", "$folder", ".maestro/home.yaml").json["id"].asString()
        assertEquals("PASSED", fb("result", "$folder", id).json["status"].asString())
        assertEquals(3, fb("result", "$folder", "no-such-run").code)
    }

    @Test
    fun `requirements are listed from the local store`() = assertEquals(0, fb("requirements", "$folder").json.size())

    @Test
    fun `issue files a report and refuses an unknown run`() {
        assertTrue(fb("issue", "$folder", "-", stdin = """{"title":"No greeting"}""").json["id"].asString().isNotEmpty())
        assertEquals(3, fb("issue", "$folder", "-", stdin = """{"title":"x","run":"gone"}""").code)
    }

    @Test
    fun `web runs a drafted flow and reports its failing step`() {
        val said = fb("web", "$folder", "-", stdin = flow.replace("Welcome", "Goodbye"))
        assertEquals(1 to "FAILED", said.code to said.json["status"].asString())
        assertTrue("Goodbye" in said.json["failures"][0].asString())
    }

    @Test
    fun `mobile is blocked on a device that is not attached`() =
        assertEquals(3, fb("mobile", "$folder", ".maestro/home.yaml", "no-such-device").code)

    @Test
    fun `a running app that does not serve Find Bugs leaves the answer to the command`() {
        val port = ServerSocket(0).use { it.localPort }
        // ServerSocket(0) only finds a free port and closes it right away. The App then starts on
        // that port, and WTFCODE_APP points the command at it. The command still answers the plan
        // itself with both lines.
        App(data, port, license = LicenseGate(data, localBuild = true)).start(null)
        val said = fb("plan", "$folder", "-", stdin = plan, app = "http://127.0.0.1:$port")
        assertEquals(0 to 2, said.code to said.json["lines"].size())
    }
}
