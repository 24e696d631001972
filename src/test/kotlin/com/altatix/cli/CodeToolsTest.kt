/*
 * Checks live problems, the formatter and the linter against a temporary folder. The folder holds
 * a Java file that calls a misspelt name, a Kotlin file using println and print, and a TypeScript
 * file. Each test serves the folder in testApplication, and writes back to disk are checked by
 * reading the files directly. The lint scan runs in the background and is polled until its state
 * leaves running.
 */
package com.altatix.cli

import com.altatix.client.Json
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay

/** Live problems, formatting and the linter on a folder of Java, Kotlin and TypeScript. */
class CodeToolsTest {
    /**
     * Bad.java calls totl, one letter off total, which gives the single compile problem and the
     * offered rename.
     */
    private val folder: Path = Files.createTempDirectory("wtfcode-code").also {
        write(it, "src/Bad.java" to "class Bad {\n    int f() { return totl(1); }\n    int total(int x) { return x; }\n}\n",
            "src/Log.kt" to "fun log(x: String) = println(x)\nfun quiet(x: String) = print(x)\n", "web/a.ts" to "export const a = 1\n")
    }

    @Test
    fun `live problems of a Java file and their fix`() = testApplication {
        serve(folder)
        // single fails unless exactly one problem is reported.
        val problem = client.send("/api/problems/live/check", Json.write(mapOf("file" to "src/Bad.java"))).tree()["problems"].single()
        assertTrue("cannot find symbol" in problem["message"].asString())
        // Changes are listed by problem id and applied by change id, so the three calls must run
        // in this order.
        val fix = client.send("/api/problems/live/fixes", Json.write(mapOf("file" to "src/Bad.java", "problem" to problem["id"].asString()))).tree().single()
        assertEquals("Change to total", fix["title"].asString())
        val fixed = client.send("/api/problems/live/fix", Json.write(mapOf("file" to "src/Bad.java", "fix" to fix["id"].asString()))).tree()
        // After applying, the reply carries a fresh check with no problems.
        assertEquals(0, fixed["problems"]["problems"].size())
        assertTrue("return total(1);" in Files.readString(folder.resolve("src/Bad.java")))
    }

    @Test
    fun `a file is formatted and the formatter settings saved`() = testApplication {
        serve(folder)
        // Before any settings are saved, Java is formatted with a four-space indent.
        val aosp = client.send("/api/code/format", Json.write(mapOf("file" to "src/Bad.java", "text" to "class A{int f(){return 1;}}"))).tree()
        assertEquals("class A {\n    int f() {\n        return 1;\n    }\n}\n", aosp["text"].asString())
        // Switches Java to google style and sets a TypeScript command that does not exist. The
        // reply reports whether each formatter is available.
        val status = client.send("/api/code/format/settings", Json.write(mapOf("javaStyle" to "google", "commands" to mapOf("typescript" to "no-such-formatter {file}")))).tree()
        assertTrue(status["formatters"].any { it["language"].asString() == "java" && it["available"].asBoolean() })
        assertEquals("google", client.read("/api/code/format/settings")["settings"]["javaStyle"].asString())
        // With save and no text, the file on disk is formatted and rewritten. The two-space indent
        // shows the google style took effect.
        val saved = client.send("/api/code/format", Json.write(mapOf("file" to "src/Bad.java", "save" to true))).tree()
        assertTrue(saved["edit"].isString && "\n  int f() {" in Files.readString(folder.resolve("src/Bad.java")))
        // A formatter missing on the machine is told, not faked.
        assertEquals(422, client.send("/api/code/format", Json.write(mapOf("file" to "web/a.ts"))).status.value)
    }

    @Test
    fun `a lint rule is saved and a scan finds its matches`() = testApplication {
        serve(folder)
        val yaml = "id: no-println\nlanguage: kotlin\nmessage: Use the logger\nrule:\n  pattern: println(\$A)\n"
        assertEquals("no-println", client.send("/api/linter/rules/save", Json.write(mapOf("yaml" to yaml))).tree()["id"].asString())
        client.send("/api/linter/scan", Json.write(mapOf("dirs" to listOf("src"))))
        var scan = client.read("/api/linter/scan")
        // Polls every 50 ms until the background scan is no longer running.
        while (scan["state"].asString() == "running") scan = client.read("/api/linter/scan").also { delay(50) }
        val finding = scan["findings"].single()
        // The finding reports its file, its line counted from 1, and the matched text.
        assertEquals(listOf("src/Log.kt", "1", "println(x)"), listOf(finding["file"].asString(), finding["line"].asString(), finding["text"].asString()))
    }

    @Test
    fun `a lint rule without a rule is refused`() = testApplication {
        serve(folder)
        // The YAML has an id and a language but no rule key.
        val refused = client.send("/api/linter/rules/save", Json.write(mapOf("yaml" to "id: empty\nlanguage: kotlin\n")))
        assertEquals(400, refused.status.value)
        // The refused rule is not stored, so the rule list stays empty.
        assertEquals(0, client.read("/api/linter/rules").size())
    }
}
