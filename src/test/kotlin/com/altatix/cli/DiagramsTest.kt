/*
 * Checks the class, database-schema and Terraform diagram routes on one small repository, plus
 * registry lookups served by a Python stub that holds three versions of one module. The stub
 * starts at construction on a port taken from a closed ServerSocket. init blocks on the stub's
 * first output line and then sets the wtfcode.terraform.registry property to its address, so the
 * stub is up before any test runs. stop destroys it after each test.
 */
package com.altatix.cli

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Class, schema and infrastructure diagrams of a small project, and Terraform modules from the registry stand-in. */
class DiagramsTest {
    /**
     * Shop extends Base and calls Store. orders references users, and 002_more.sql adds a name
     * column to users. The web module takes an attribute of the logs bucket.
     */
    private val folder = repository(
        "src/Shop.kt" to "open class Base {\n    fun save() = 1\n}\n\nclass Shop : Base() {\n    fun buy() = Store().load()\n}\n\nclass Store {\n    fun load() = 2\n}\n",
        "db/001_init.sql" to "CREATE TABLE users (id SERIAL PRIMARY KEY, email TEXT NOT NULL);\n-- orders belong to users\nCREATE TABLE orders (\n  id INT,\n  user_id INT REFERENCES users(id),\n  PRIMARY KEY (id)\n);\n",
        "zoo.py" to "class Cart: pass\nclass Cat:\n    def f(self): return Cart()\n",
        "db/002_more.sql" to "ALTER TABLE users ADD COLUMN name TEXT;\n",
        "infra/main.tf" to "resource \"aws_s3_bucket\" \"logs\" {\n  bucket = \"logs\"\n}\n\nmodule \"web\" {\n  source = \"acme/web/aws\"\n  bucket = aws_s3_bucket.logs.arn\n}\n",
    )
    private val modules = Files.createTempDirectory("wtfcode-modules").also {
        // Every version declares bucket with no default, which makes that input required.
        for (v in listOf("1.2.0", "1.4.1", "2.0.0")) write(it, "acme/web/aws/$v/main.tf" to "variable \"bucket\" {\n  type = string\n  description = \"Where logs go\"\n}\noutput \"url\" {\n  value = \"x\"\n}\n", "acme/web/aws/$v/README.md" to "# A web tier\n")
    }
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = ProcessBuilder("python3", "stubs/terraform_registry.py", "--port", "$port", "--modules", "$modules").redirectErrorStream(true).start()

    init {
        // readLine waits until the stub writes its first line; with redirectErrorStream, an error
        // line also ends the wait.
        stub.inputStream.bufferedReader().readLine()
        System.setProperty("wtfcode.terraform.registry", "http://127.0.0.1:$port")
    }

    @AfterTest
    fun stop() = stub.destroy()

    @Test
    fun `classes of a file and around a focus`() = testApplication {
        serve(folder)
        val all = client.read("/api/classes/diagram?path=src")
        assertEquals(listOf("Base", "Shop", "Store"), all["classes"].texts("name"))
        // Only Shop's own member buy is listed, not save from Base.
        assertEquals(listOf("buy"), all["classes"][1]["members"].texts())
        assertEquals(setOf("extends", "uses"), all["links"].texts("kind").toSet())
        assertEquals(0, client.read("/api/classes/diagram?path=zoo.py")["links"].size())
        // An empty path with focus=Store keeps 2 of the 3 classes; an unknown focus gets 404.
        assertEquals(2, client.read("/api/classes/diagram?path=&focus=Store")["classes"].size())
        assertEquals(404, client.get("/api/classes/diagram?path=&focus=Nope").status.value)
    }

    @Test
    fun `schema roots, a diagram and a migration`() = testApplication {
        serve(folder)
        assertEquals(listOf("db"), client.read("/api/database/roots").texts())
        assertEquals("db", client.read("/api/database/root-for?file=db/002_more.sql")["root"].asString())
        val users = client.read("/api/database/diagram?root=db")["tables"][0]
        // The users columns merge both migrations in file order: id and email from 001, then name
        // from 002.
        assertEquals(listOf("id", "email", "name"), users["columns"].texts("name"))
        // Posting DROP TABLE orders reports orders as touched and returns a diagram with 1 table
        // left.
        val picture = client.send("/api/database/migration", """{"path":"db/003_drop.sql","text":"DROP TABLE orders;"}""").tree()
        assertEquals(listOf("orders"), picture["touched"].texts())
        assertEquals(listOf("users"), client.send("/api/database/migration", """{"path":"db/3.sql","text":"ALTER TABLE users ADD age INT;"}""").tree()["touched"].texts())
        assertEquals(1, picture["diagram"]["tables"].size())
        assertEquals(404, client.get("/api/database/diagram?root=src").status.value)
    }

    @Test
    fun `terraform roots, a diagram and registry modules`() = testApplication {
        serve(folder)
        assertEquals("infra", client.read("/api/infra/root-for?file=infra/main.tf")["root"].asString())
        val infra = client.read("/api/infra/diagram?root=infra")
        assertEquals("acme/web/aws", infra["nodes"][1]["source"].asString())
        assertEquals("module.web", infra["references"][0]["from"].asString())
        assertEquals("acme/web/aws", client.read("/api/infra/registry/search?q=web")["modules"][0]["source"].asString())
        // The constraint is ~> 1.2, with its space encoded as %20. It admits 1.4.1 but not 2.0.0,
        // so 1.4.1 is chosen, and because it is newer than the installed 1.2.0 it counts as an
        // upgrade.
        val manual = client.read("/api/infra/registry/module?source=acme/web/aws&constraint=~>%201.2&installed=1.2.0")
        assertEquals("1.4.1", manual["version"].asString())
        assertTrue(manual["upgrade"].asBoolean() && manual["inputs"][0]["required"].asBoolean())
        // >3 matches none of the three versions, hence 404.
        assertEquals(404, client.get("/api/infra/registry/module?source=acme/web/aws&constraint=>3").status.value)
    }
}

/**
 * Maps each array element, or its named field, to a string. It is private to this file.
 */
private fun tools.jackson.databind.JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }
