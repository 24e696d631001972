/*
 * Runs the code map, file, overview, health, data view, API document and React preview routes
 * against a small Python shop that also holds a README, a Makefile, guide files, an OpenAPI spec
 * and a JSX component. Each test calls serve on the shared folder inside testApplication. Routes
 * that use the model reach a Python stub process, started per test instance on a free port, which
 * prints a first line before any test body runs. The imports chain routes to service to store, and
 * the path, impact and domain assertions depend on that chain.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The code map, the file and document views, API docs and the React preview on a small Python shop. */
class CodeMapTest {
    /**
     * Through its imports, routes.py reaches service.py and service.py reaches store.py, so
     * store.py is used by both other files. The README quotes one file that exists, one that does
     * not, and a make target that the Makefile defines.
     */
    private val folder = repository(
        "app/api/routes.py" to "from app.core.service import total\n\n@app.route(\"/items/<item_id>\", methods=[\"GET\", \"POST\"])\ndef item(item_id):\n    return total(item_id)\n\n@app.get(\"/health\")\ndef health():\n    return \"ok\"\n",
        "app/core/service.py" to "from app.data.store import load\n\ndef total(x):\n    return load(x) + 1\n",
        "app/data/store.py" to "def load(x):\n    return int(x)\n",
        "README.md" to "# Shop\n\nA small shop API, see https://shop.example.org.\n\nStart at `app/api/routes.py`, run `make serve`; the guide is in `docs/guide.md`.\n",
        "Makefile" to "serve:\n\tpython3 -m app\n",
        "CLAUDE.md" to "Keep handlers thin.\n",
        ".github/copilot-instructions.md" to "Be kind.\n",
        "openapi.yaml" to "openapi: 3.0.0\ninfo: {title: Shop, version: '1'}\npaths:\n  /health:\n    get: {responses: {'200': {description: ok}}}\n",
        "web/Hello.jsx" to "import './hello.css';\nexport default function Hello({ name = 'you' }) { return <h1>Hello {name}</h1>; }\n",
        "web/hello.css" to "h1 { color: teal; }\n",
    )
    /**
     * Binding port 0 gets a free port from the OS, and the socket is closed at once so the stub
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Stderr is merged into stdout so the first line read below comes from the stub whether it
     * starts or fails.
     */
    private val stub = ProcessBuilder("python3", "stubs/llm.py", "--port", "$port").redirectErrorStream(true).start()

    init {
        // Blocks until the stub writes its first line, so something is listening before a test
        // points the model settings at the port.
        stub.inputStream.bufferedReader().readLine()
    }

    @AfterTest
    fun stopStub() = stub.destroy()

    @Test
    fun `the map by module and file, a file, a path, search, tour and impact`() = testApplication {
        serve(folder)
        // The module level groups files by folder, and the files at the root form the module named
        // dot.
        val modules = client.read("/api/codemap?level=module")
        assertTrue(modules["nodes"].texts("id").containsAll(listOf("app/api", "app/core", "app/data", ".")))
        // The link from app/api to app/core follows from routes.py importing service.
        assertTrue(modules["links"].any { it["from"].asString() == "app/api" && it["to"].asString() == "app/core" })
        assertEquals(listOf("app/data/store.py"), client.read("/api/codemap?level=file&scope=app/data")["nodes"].texts("id"))
        // Folder is not an accepted level, so the request gets 400.
        assertEquals(400, client.statusOf("/api/codemap?level=folder"))
        // usedBy lists the files importing the given one, and service.py has only routes.py.
        assertEquals("app/api/routes.py", client.read("/api/codemap/file?path=app/core/service.py")["usedBy"][0]["from"].asString())
        assertEquals(404, client.statusOf("/api/codemap/file?path=nope.py"))
        // The path follows imports from routes.py through service.py to store.py, in that order.
        assertEquals(listOf("app/api/routes.py", "app/core/service.py", "app/data/store.py"),
            client.read("/api/codemap/path?from=app/api/routes.py&to=app/data/store.py")["files"].texts())
        assertEquals("app/data/store.py", client.read("/api/codemap/search?q=store")["files"][0].asString())
        assertTrue(client.read("/api/codemap/tour")["stops"].any { it["path"].asString() == "app/api/routes.py" })
        // The start route names the README as the place to begin.
        assertEquals("README.md", client.read("/api/codemap/start")["readme"].asString())
        val impact = client.read("/api/codemap/impact?symbol=load")
        // The impact of load lists every file that reaches it through imports, here both callers.
        assertEquals(listOf("app/api/routes.py", "app/core/service.py"), impact["files"].texts())
        // A symbol defined nowhere answers 404.
        assertEquals(404, client.statusOf("/api/codemap/impact?symbol=nothing"))
        // A change in the working tree reaches the files that call into it.
        write(folder, "app/data/store.py" to "def load(x):\n    return int(x) * 2\n")
        // With no symbol given, impact starts from the files changed in the working tree.
        val changed = client.read("/api/codemap/impact")
        assertEquals(listOf("app/data/store.py"), changed["changed"].texts())
        assertEquals(listOf("app/api/routes.py", "app/core/service.py"), changed["files"].texts())
    }

    @Test
    fun `summaries, overview and health through the model, with their live frames, and domains`() = testApplication {
        serve(folder)
        // A second client with the WebSockets plugin is needed for the live frames below.
        val client = createClient { install(WebSockets) }
        // Points the model settings at the stub started in init. The summaries below are expected
        // to contain the file's own source text.
        client.send("/api/ai/settings", Json.write(mapOf("provider" to "ollama", "endpoint" to "http://127.0.0.1:$port", "model" to "stub-echo")))
        // No summary exists before one is asked for, so the field reads as null.
        assertNull(client.read("/api/codemap/inspect?path=app/core/service.py")["summary"].asString(null))
        val summary = client.send("/api/codemap/inspect/summarize", """{"path":"app/core/service.py"}""").tree()["summary"].asString()
        assertTrue("def total(x)" in summary, summary)
        // A folder summary over app covers its three Python files and carries the requested focus.
        val focused = client.send("/api/codemap/inspect/focus", """{"path":"app","folder":true,"focus":"errors"}""").tree()
        assertTrue("Focus on: errors" in focused["summary"].asString() && focused["files"].size() == 3)
        // A summary of code changed since is stale: shown only when asked for.
        write(folder, "app/core/service.py" to "def total(x):\n    return 2\n")
        // The rescan lets the server see the rewritten content before the summary is checked
        // again.
        client.send("/api/rescan")
        assertTrue(client.read("/api/codemap/inspect?path=app/core/service.py")["summary"].isNull)
        assertTrue(client.read("/api/codemap/inspect?path=app/core/service.py&stale=true")["stale"].asBoolean())

        val overview = client.read("/api/codemap/overview")
        // The brand website is taken from the link written in the README.
        assertEquals("https://shop.example.org", overview["brand"]["website"].asString())
        // Guides are the instruction files found in the folder, listed in path order. The README
        // is not among them, so asking for it as a guide answers 404.
        assertEquals(listOf(".github/copilot-instructions.md", "CLAUDE.md"), overview["guides"].texts())
        assertEquals("Keep handlers thin.\n", client.read("/api/codemap/overview/guide?path=CLAUDE.md")["text"].asString())
        assertEquals(404, client.statusOf("/api/codemap/overview/guide?path=README.md"))
        client.webSocket("/api/codemap/overview/live") {
            // On connect the first frame gives revision 0. Explaining a part raises it to 1 and
            // pushes a new frame.
            assertEquals("""{"type":"overview","revision":0}""", (incoming.receive() as Frame.Text).readText())
            client.send("/api/codemap/overview/explain?part=app/data")
            assertEquals("""{"type":"overview","revision":1}""", (incoming.receive() as Frame.Text).readText())
        }
        client.webSocket("/api/codemap/health/live") {
            // Discards the first frame, which carries the state on connect.
            incoming.receive()
            val input = client.send("/api/codemap/health/input", """{"text":"Payments are fragile"}""").tree()["inputs"][0]
            // Adding an input raises the health revision to 1 and pushes a frame.
            assertEquals("""{"type":"health","revision":1}""", (incoming.receive() as Frame.Text).readText())
            val ruled = client.send("/api/codemap/health/ruling", """{"id":"tests","ruling":"accepted","note":"later"}""").tree()
            // The ruling is stored on the finding with the id tests, which the health data for
            // this folder must contain.
            assertEquals("accepted", ruled["findings"].single { it["id"].asString() == "tests" }["ruling"]["ruling"].asString())
            // Refreshing builds the summary again through the model, and the added input appears
            // in it.
            assertTrue("Payments are fragile" in client.send("/api/codemap/health/refresh").tree()["summary"].asString())
            // Removing the only input by its returned id leaves none.
            assertEquals(0, client.send("/api/codemap/health/input/remove", """{"id":"${input["id"].asString()}"}""").tree()["inputs"].size())
        }
        // A ruling on an unknown finding id answers 404.
        assertEquals(404, client.send("/api/codemap/health/ruling", """{"id":"nothing","ruling":"accepted"}""").status.value)
        val domains = client.send("/api/codemap/domains").tree()["domains"]
        // Every module, including web and the root dot, lands in some domain.
        assertEquals(setOf(".", "app/api", "app/core", "app/data", "web"), domains.flatMap { d -> d["modules"].texts() }.toSet())
        // Reading domains back returns exactly what the post computed, so the grouping is stored.
        assertEquals(domains, client.read("/api/codemap/domains")["domains"])
    }

    @Test
    fun `data trees, file views, a workflow and README claims`() = testApplication {
        serve(folder)
        // The YAML is parsed into a typed tree, and the list under b holds a number and a string.
        val tree = client.send("/api/codemap/data-tree", """{"text":"a:\n  b: [1, two]\n","name":"x.yml"}""").tree()["root"]["children"][0]
        assertEquals(listOf("number", "string"), tree["children"][0]["children"].texts("type"))
        // Text that does not parse is refused with 422.
        assertEquals(422, client.send("/api/codemap/data-tree", """{"text":"{oops","name":"x.json"}""").status.value)
        // Posts text and an optional path to one file view kind and returns the parsed reply.
        suspend fun view(kind: String, text: String, path: String = "") = client.send("/api/file-view/$kind", Json.write(mapOf("text" to text, "path" to path))).tree()
        assertEquals("db", view("compose", "services:\n  web:\n    image: nginx\n    depends_on: [db]\n  db:\n    image: postgres\n")["services"][0]["dependsOn"][0].asString())
        // The value under the password key comes back masked.
        assertEquals("••••", view("config", "[db]\npassword = hunter2\nhost = localhost\n")["entries"][0]["value"].asString())
        assertEquals("react", view("dependencies", """{"dependencies":{"react":"^19"}}""", "web/package.json")["dependencies"][0]["name"].asString())
        assertEquals("build", view("dockerfile", "FROM node:20 AS build\nRUN npm ci\nFROM nginx\n")["stages"][0]["name"].asString())
        // The PHONY line is not counted as a target, so the first target is test with its one
        // prerequisite.
        assertEquals(listOf("build"), view("makefile", ".PHONY: test\ntest: build\n\tpytest\n")["targets"][0]["prerequisites"].texts())
        assertEquals("http://app:8000", view("nginx", "server { listen 80; location /api { proxy_pass http://app:8000; } }")["servers"][0]["locations"][0]["proxy_pass"].asString())
        // The comment line is not counted, so index 1 is the pattern with the leading exclamation
        // mark.
        assertTrue(view("gitignore", "# build\ntarget/\n!keep.log\n")["patterns"][1]["negated"].asBoolean())
        val workflow = client.send("/api/codemap/workflow", Json.write(mapOf("text" to "name: CI\non: [push]\njobs:\n  build:\n    runs-on: ubuntu-latest\n    steps:\n      - uses: actions/checkout@v4\n  test:\n    needs: build\n    steps:\n      - run: make test\n"))).tree()
        assertEquals(listOf("push"), workflow["triggers"].texts())
        // Jobs keep their file order, so index 1 is test, which needs build.
        assertEquals(listOf("build"), workflow["jobs"][1]["needs"].texts())
        val claims = client.send("/api/codemap/readme/verify", Json.write(mapOf("text" to Files.readString(folder.resolve("README.md"))))).tree()["claims"]
        // Each file path or make command quoted in the README is checked against the folder and
        // the Makefile. The guide file is absent, so that claim does not hold.
        assertEquals(listOf("app/api/routes.py" to true, "docs/guide.md" to false, "make serve" to true), claims.toList().map { it["claim"].asString() to it["holds"].asBoolean() })
    }

    @Test
    fun `API specs listed, a document drafted from the code, a handler found and exported`() = testApplication {
        serve(folder)
        // The only spec in the folder is listed with its title.
        assertEquals("Shop", client.read("/api/apidoc/specs")[0]["title"].asString())
        val paths = client.send("/api/apidoc/generate").tree()["document"]["paths"]
        // Drafting from the code turns the route's angle brackets into braces and lists both
        // methods in lower case.
        assertEquals(listOf("get", "post"), paths["/items/{item_id}"].propertyNames().toList())
        // The line reported is that of the decorator, 7 in routes.py, not the def below it.
        assertEquals(7, client.read("/api/apidoc/handler?method=GET&path=/health")["line"].asInt())
        // No handler serves DELETE on that path, so the lookup answers 404.
        assertEquals(404, client.statusOf("/api/apidoc/handler?method=DELETE&path=/health"))
        assertTrue(client.send("/api/apidoc/export?format=yaml", """{"spec":"openapi.yaml"}""").bodyAsText().startsWith("openapi: 3.0.0"))
    }

    @Test
    fun `a React component is previewed with its unsaved text`() = testApplication {
        serve(folder)
        // Buffers stand in for the file on disk while bundling, so the unsent red colour wins over
        // teal.
        val bundle = client.send("/api/file-view/react", Json.write(mapOf("path" to "web/Hello.jsx", "buffers" to mapOf("web/hello.css" to "h1 { color: red; }")))).tree()
        // The bundle comes in three parts: the component script, globals containing createRoot,
        // and css.
        assertTrue("Hello" in bundle["script"].asString() && "createRoot" in bundle["globals"].asString())
        assertTrue("color: red" in bundle["css"].asString())
        // An entry file that cannot be resolved is reported in the error field.
        assertTrue("Could not resolve" in client.send("/api/file-view/react", """{"path":"web/Gone.jsx"}""").tree()["error"].asString())
    }

    @Test
    fun `without a folder the map and the preview refuse`() = testApplication {
        val data = Files.createTempDirectory("wtfcode-data")
        // The app is installed without serve, so no folder is open and the folder routes answer
        // 404.
        application { App(data, 8767, license = LicenseGate(data, localBuild = true)).install(this) }
        assertEquals(404, client.statusOf("/api/codemap?level=file"))
        assertEquals(404, client.send("/api/file-view/react", """{"path":"a.jsx"}""").status.value)
    }
}

/**
 * Returns only the status code of a GET.
 */
private suspend fun io.ktor.client.HttpClient.statusOf(path: String) = get(path).status.value

/**
 * Maps each array element, or each element's named field when one is given, to its string value.
 */
private fun tools.jackson.databind.JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }
