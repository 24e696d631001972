/*
 * Drives navigation, rename, completion and inline-suggestion routes on a temp folder holding one
 * Kotlin, one Java and one TypeScript file, and each test calls serve(folder) first. at() builds a
 * position from a file, a 1-based line and a character, plus any extra fields; places() turns a
 * locations array into "file:line" strings. The rename test writes the files and undoes the
 * change, then compares Shop.kt with shop, so that text must equal what is written.
 */
package com.altatix.cli

import com.altatix.client.Json
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

/** Navigation, rename, completion and inline suggestions on a folder of Kotlin, Java and TypeScript. */
class EditorTest {
    private val shop = "class Shop {\n    /** Sums the prices. */\n    fun total(prices: List<Int>): Int = prices.sum()\n\n" +
        "    fun checkout(prices: List<Int>): Int {\n        return total(prices)\n    }\n}\n"
    private val folder: Path = Files.createTempDirectory("wtfcode-code").also {
        write(it, "src/Shop.kt" to shop, "src/Cart.java" to "class Cart {\n    int size(Shop shop) {\n        return shop.total(java.util.List.of(1, 2));\n    }\n}\n",
            "web/price.ts" to "export function formatPrice(cents: number): string {\n  return (cents / 100).toFixed(2);\n}\nexport const label = formatPrice(250);\n")
    }

    private fun at(file: String, line: Int, character: Int, vararg more: Pair<String, Any>) = mapOf("file" to file, "line" to line, "character" to character) + more

    private fun JsonNode.places(): List<String> = this["locations"].toList().map { "${it["file"].asString()}:${it["line"].asInt()}" }

    @Test
    fun `go to definition and usages of a function`() = testApplication {
        serve(folder)
        assertEquals(listOf("src/Shop.kt:3"), client.send("/api/navigation/definition", Json.write(at("src/Cart.java", 3, 22))).tree().places())
        assertEquals(listOf("web/price.ts:1"), client.send("/api/navigation/definition", Json.write(at("web/price.ts", 4, 24))).tree().places())
        val usages = client.send("/api/navigation/usages", Json.write(at("src/Shop.kt", 3, 10))).tree().places()
        // The declaration's own line counts among the usages, ordered by file. The index route
        // returns just the two calls, compared as a set.
        assertEquals(listOf("src/Cart.java:3", "src/Shop.kt:3", "src/Shop.kt:6"), usages)
        assertEquals(setOf("src/Cart.java:3", "src/Shop.kt:6"), client.send("/api/navigation/usages/index", Json.write(at("src/Shop.kt", 3, 10))).tree().places().toSet())
    }

    @Test
    fun `a function is renamed across files and the rename undone`() = testApplication {
        serve(folder)
        // The 3 occurrences are the declaration, the call in checkout and the call in Cart.java,
        // spread over the 2 files the plan touches.
        assertEquals(3, client.send("/api/refactor/rename/prepare", Json.write(at("src/Shop.kt", 3, 10))).tree()["occurrences"].asInt())
        val plan = client.send("/api/refactor/rename", Json.write(at("src/Shop.kt", 3, 10, "newName" to "grandTotal"))).tree()
        assertEquals(2, plan["files"].size())
        // Applying returns a change set whose undo restores Shop.kt byte for byte.
        val set = client.send("/api/refactor/plans/${plan["id"].asString()}/apply").tree()
        assertTrue("shop.grandTotal(" in Files.readString(folder.resolve("src/Cart.java")))
        client.send("/api/refactor/sets/${set["id"].asString()}/undo")
        assertEquals(shop, Files.readString(folder.resolve("src/Shop.kt")))
    }

    @Test
    fun `a rename to a name the file uses already is refused`() = testApplication {
        serve(folder)
        val refused = client.send("/api/refactor/rename", Json.write(at("src/Shop.kt", 3, 10, "newName" to "sum")))
        assertEquals(409, refused.status.value)
        assertEquals("REFACTOR", refused.tree()["code"].asString())
    }

    @Test
    fun `completion and hover`() = testApplication {
        serve(folder)
        val items = client.send("/api/completion", Json.write(at("src/Cart.java", 1, 3, "text" to "tot"))).tree()["items"]
        assertEquals("total", items[0]["label"].asString())
        val hover = client.send("/api/completion/hover", Json.write(at("src/Cart.java", 3, 22))).tree()
        // The declaration is the signature without its body, and doc is the KDoc text.
        assertEquals("fun total(prices: List<Int>): Int", hover["declaration"].asString())
        assertEquals("Sums the prices.", hover["doc"].asString())
    }

    @Test
    fun `inline suggestions come from the Copilot server the preferences name`() = testApplication {
        serve(folder)
        client.send("/api/preferences", Json.write(mapOf("inline" to mapOf("command" to Path.of("stubs/copilot.py").toAbsolutePath().toString()))))
        assertTrue(client.send("/api/inline/install").tree()["installed"].asBoolean())
        client.send("/api/inline/start")
        // src/a.kt is not in the folder; the text travels in the body. Character 12 is the end of
        // "val b = comp", which the suggestion completes to computeTotal from the line above.
        val suggest = at("src/a.kt", 2, 12, "text" to "val a = computeTotal(1)\nval b = comp")
        // Before sign-in, the suggest route answers 401. sign-in yields a user code, and finish
        // marks the session signed in.
        assertEquals(401, client.send("/api/inline/suggest", Json.write(suggest)).status.value)
        assertTrue(client.send("/api/inline/sign-in").tree()["userCode"].asString().isNotEmpty())
        assertTrue(client.send("/api/inline/sign-in/finish").tree()["signedIn"].asBoolean())
        val first = client.send("/api/inline/suggest", Json.write(suggest)).tree()["suggestions"][0]
        assertEquals("val b = computeTotal", first["text"].asString())
        assertEquals(200, client.send("/api/inline/outcome", Json.write(mapOf("id" to first["id"].asString(), "accepted" to true))).status.value)
        assertTrue(client.send("/api/inline/sign-out").tree()["signedIn"].asBoolean().not())
    }
}
