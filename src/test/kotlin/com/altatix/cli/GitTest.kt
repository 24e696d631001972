/*
 * Checks the git and review HTTP endpoints against a repository where a feature branch, cut from
 * main, rewrites shop.py and flips the second test's assertion in a single commit. Each test
 * serves the folder in a Ktor test application and reads the JSON replies.
 */
package com.altatix.cli

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class GitTest {
    private val test = "def test_pays():\n    assert True\n\n\ndef test_refunds_half():\n    assert True\n"
    /**
     * dropLast(5) strips the trailing "True\n", so the last assertion becomes "assert False". Only
     * test_refunds_half changes, which is why the cases endpoint reports just that one.
     */
    private val folder = repository("src/shop.py" to "class Shop:\n    pass\n", "test/test_shop.py" to test).also {
        git(it, "checkout", "-qb", "feature")
        write(it, "src/shop.py" to "class Shop:\n    def pay(self):\n        return 1\n", "test/test_shop.py" to test.dropLast(5) + "False\n")
        git(it, "commit", "-qam", "Refund in full")
    }

    @Test
    fun `git tells where the branch stands, who wrote each line and an older file`() = testApplication {
        serve(folder)
        val info = client.read("/api/git")
        assertEquals(listOf("feature", "main", "feature"), listOf("branch", "suggestedBase", "suggestedHead").map { info[it].asString() })
        assertEquals(setOf("main", "feature"), info["refs"].values().map { it["name"].asString() }.toSet())
        val blame = client.read("/api/git/blame?path=src/shop.py")
        // The feature version of shop.py has three lines, so blame returns three entries.
        assertEquals(3, blame["lines"].size())
        assertEquals(setOf("first", "Refund in full"), blame["commits"].values().map { it["subject"].asString() }.toSet())
        assertEquals("class Shop:\n    pass\n", client.get("/api/review/file?rev=main&path=src/shop.py").bodyAsText())
        assertEquals(404, client.get("/api/review/file?rev=main&path=none.py").status.value)
    }

    @Test
    fun `a review lists the changes, the test cases they touch and a file on both sides`() = testApplication {
        serve(folder)
        val review = client.read("/api/review")
        // In shop.py, "pass" is replaced by the two lines of pay, giving 2 added. In the test file
        // one line is swapped, giving 1 added.
        assertEquals(listOf("src/shop.py" to 2, "test/test_shop.py" to 1), review["files"].values().map { it["path"].asString() to it["added"].asInt() })
        assertEquals("Refund in full", review["commits"][0]["subject"].asString())
        val cases = client.read("/api/review/cases?base=main&head=feature")["cases"]
        assertEquals(listOf("test_refunds_half"), cases.values().map { it["name"].asString() })
        val diff = client.read("/api/review/diff?base=main&head=feature&path=src/shop.py")
        // The after text ends with a newline, so lines() yields 4 items for 3 real lines, and the
        // test subtracts 1.
        assertEquals("class Shop:\n    pass\n" to 3, diff["before"].asString() to diff["after"].asString().lines().size - 1)
    }
}
