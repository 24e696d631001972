/*
 * Exercises the version-control API on a temporary git repository. The tests cover local changes,
 * diffs, checks and commits, then branches, then push, fetch and pull through a bare remote, and
 * finally a rebase conflict taken through abort, resolve and continue. Shared helpers build the
 * repository, write files, run git directly and start the app on the folder. Each test sets up git
 * state by hand with them and then checks it through the API. Endpoints that need a model answer
 * 503 here.
 */
package com.altatix.cli

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VcsTest {
    /**
     * Each test gets a new repository holding a.txt and b.txt. The subject of its first commit is
     * first, which the undo assertion relies on.
     */
    private val folder = repository("a.txt" to "one\n", "b.txt" to "bee\n")

    @Test
    fun `changes are checked, committed, looked through, undone and rolled back`() = testApplication {
        serve(folder)
        // a.txt gains a trailing space and new.txt is untracked, giving one modified file and one
        // new file.
        write(folder, "a.txt" to "one \n", "new.txt" to "new\n")
        assertEquals(setOf("a.txt", "new.txt"), client.read("/api/vcs/status")["files"].values().map { it["path"].asString() }.toSet())
        // The patch shows the added line with its trailing space.
        assertTrue(client.read("/api/vcs/diff?path=a.txt")["patch"].asString().contains("+one "))
        Files.write(folder.resolve("p.png"), byteArrayOf(-119, 80, 78, 71, 0))
        // The test expects git to treat these bytes as binary, so the diff has no after text and a
        // Binary patch.
        assertTrue(client.read("/api/vcs/diff?path=p.png").let { it["after"].isNull && "Binary" in it["patch"].asString() })
        assertEquals(listOf("a.txt" to 1), client.send("/api/vcs/checks", """{"paths":["a.txt"]}""").tree().values().map { it["path"].asString() to it["line"].asInt() })
        val sha = client.send("/api/vcs/commit", """{"message":"Add new","paths":["a.txt","new.txt"]}""").tree()["sha"].asString()
        // The filter text add matches the subject Add new regardless of case.
        assertEquals(listOf("Add new"), client.read("/api/vcs/log?text=add").path("commits").values().map { it["subject"].asString() })
        assertEquals(listOf("a.txt", "new.txt"), client.read("/api/vcs/show?sha=$sha")["files"].values().map { it["path"].asString() })
        // No remote is set in this test, and the two outgoing entries match the two commits the
        // branch now holds.
        assertEquals(2, client.read("/api/vcs/outgoing").size())
        // Undo drops the new commit, so HEAD is back at the commit whose subject is first.
        client.send("/api/vcs/undo", """{"sha":"$sha"}""")
        assertEquals("first", git(folder, "log", "-1", "--format=%s"))
        client.send("/api/vcs/rollback", """{"paths":["a.txt","new.txt"]}""")
        // Rollback restores the committed text of a.txt and removes new.txt, which no longer
        // belongs to any commit.
        assertEquals("one\n" to false, Files.readString(folder.resolve("a.txt")) to Files.exists(folder.resolve("new.txt")))
        // Without a model, the assistant's parts are refused, not guessed.
        write(folder, "b.txt" to "bees\n")
        // b.txt is changed so the request has a change to describe.
        assertEquals(503, client.send("/api/vcs/message", """{"paths":["b.txt","p.png"]}""").status.value)
    }

    @Test
    fun `branches are made, checked out and switched to, and an unknown one is 404`() = testApplication {
        serve(folder)
        client.send("/api/vcs/branch", """{"name":"topic"}""")
        // Creating a branch also checks it out.
        assertEquals("topic", git(folder, "branch", "--show-current"))
        // Returns to main so that the switch below has a branch to move to.
        client.send("/api/vcs/checkout", """{"name":"main"}""")
        assertEquals(setOf("main", "topic"), client.read("/api/vcs/branches").values().map { it["name"].asString() }.toSet())
        assertEquals("topic", client.send("/api/vcs/switch", """{"name":"topic"}""").tree()["branch"].asString())
        val unknown = client.send("/api/vcs/switch", """{"name":"nowhere"}""")
        // An unknown branch answers 404 with the code NO_BRANCH.
        assertEquals(404 to "NO_BRANCH", unknown.status.value to unknown.tree()["code"].asString())
    }

    @Test
    fun `commits are pushed, fetched and pulled through a bare repository`() = testApplication {
        // The bare remote starts on main, so pushes land on that branch name.
        val bare = Files.createTempDirectory("wtfcode-bare").also { git(it, "init", "-q", "--bare", "-b", "main") }
        // The remote is added before the app starts.
        git(folder, "remote", "add", "origin", bare.toUri().toString())
        serve(folder)
        client.send("/api/vcs/push")
        // After the push, the remote's main and the local HEAD are the same commit.
        assertEquals(git(folder, "rev-parse", "HEAD"), git(bare, "rev-parse", "main"))
        val other = Files.createTempDirectory("wtfcode-other")
        git(other, "clone", "-q", bare.toUri().toString(), ".")
        write(other, "c.txt" to "sea\n")
        git(other, "add", "c.txt")
        git(other, "-c", "user.name=Bo", "-c", "user.email=bo@example.com", "commit", "-qm", "Sea")
        // Another clone pushes a commit, which puts the remote ahead of this folder.
        git(other, "push", "-q")
        // The next push is refused and reported with the code REJECTED.
        assertEquals("REJECTED", client.send("/api/vcs/push").tree()["code"].asString())
        // Fetch counts the one commit the remote has that this branch lacks.
        assertEquals(1, client.send("/api/vcs/fetch").tree()["behind"].asInt())
        client.send("/api/vcs/pull")
        assertEquals("sea\n", Files.readString(folder.resolve("c.txt")))
        write(folder, "d.txt" to "dee\n")
        // With push set to true the commit is pushed at once, and the remote's latest subject
        // confirms it.
        assertTrue(client.send("/api/vcs/commit", """{"message":"Dee","paths":["d.txt"],"push":true}""").tree()["pushed"].asBoolean())
        assertEquals("Dee", git(bare, "log", "-1", "--format=%s", "main"))
    }

    @Test
    fun `a conflict is shown, aborted, resolved and continued`() = testApplication {
        // topic and main each change the only line of a.txt in a different way, so rebasing topic
        // onto main conflicts.
        git(folder, "checkout", "-qb", "topic")
        write(folder, "a.txt" to "topic\n")
        git(folder, "commit", "-qam", "Topic")
        git(folder, "checkout", "-q", "main")
        write(folder, "a.txt" to "main\n")
        git(folder, "commit", "-qam", "Main")
        git(folder, "checkout", "-q", "topic")
        // runCatching keeps a failing rebase from ending the test, since the conflict is what the
        // test needs.
        fun rebase() = runCatching { git(folder, "rebase", "main") }
        // The rebase starts through git itself before the app runs, and the app must still report
        // it in status.
        rebase()
        serve(folder)
        assertEquals("rebase", client.read("/api/vcs/status")["operation"].asString())
        client.send("/api/vcs/abort")
        assertTrue(client.read("/api/vcs/status")["operation"].isNull)
        // A second rebase recreates the conflict so it can be resolved.
        rebase()
        val conflict = client.read("/api/vcs/conflict?path=a.txt")
        // During a rebase git calls the branch being rebased onto ours, so ours holds main's text
        // and theirs holds topic's.
        assertEquals("main\n" to "topic\n", conflict["ours"].asString() to conflict["theirs"].asString())
        assertEquals(503, client.send("/api/vcs/propose", """{"path":"a.txt"}""").status.value)
        client.send("/api/vcs/resolve", """{"path":"a.txt","text":"both\n"}""")
        // Continue finishes the rebase, and the response no longer reports an operation.
        assertTrue(client.send("/api/vcs/continue").tree()["operation"].isNull)
        // The git output is compared with a newline appended to match the resolved text.
        assertEquals("both\n", git(folder, "show", "HEAD:a.txt") + "\n")
        // Once the rebase has finished, the path has no conflict and asking for one gives 404.
        assertEquals(404, client.get("/api/vcs/conflict?path=a.txt").status.value)
    }
}
