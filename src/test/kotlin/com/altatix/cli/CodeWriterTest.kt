/*
 * Exercises the code writer routes: versioned saves, picture uploads, deletes, undo, the edit log
 * and the list of agent processes working in the folder. It also covers the refusals for stale
 * versions, for changes made on disk after an edit, and for paths outside the folder. Every write
 * carries the version last read from the server, and undo is keyed by the edit id that a write
 * returns.
 */
package com.altatix.cli

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class CodeWriterTest {
    private val folder = repository("src/a.txt" to "one\n")

    @Test
    fun `files are saved, drawn, deleted, undone and listed`() = testApplication {
        serve(folder)
        // A save must carry this version, since an old one is refused.
        val version = client.read("/api/code/file?path=src/a.txt")["version"].asString()
        val saved = client.send("/api/code/save", """{"path":"src/a.txt","text":"two\n","version":"$version"}""").tree()
        assertEquals("two\n", Files.readString(folder.resolve("src/a.txt")))
        assertEquals("p.png", client.send("/api/code/picture", """{"path":"p.png","base64":"iVBORw=="}""").tree()["path"].asString())
        // A second picture at a path already taken is stored under a numbered name instead of
        // replacing the first.
        assertEquals("p-2.png", client.send("/api/code/picture", """{"path":"p.png","base64":"iVBORw=="}""").tree()["path"].asString())
        // Input that is not valid base64 is refused with 422.
        assertEquals(422, client.send("/api/code/picture", """{"path":"q.png","base64":"*"}""").status.value)
        // The delete needs the version returned by the save, not the first read.
        val deleted = client.send("/api/code/delete", """{"path":"src/a.txt","version":"${saved["version"].asString()}"}""").tree()
        assertEquals(false, Files.exists(folder.resolve("src/a.txt")))
        client.send("/api/code/undo", """{"id":"${deleted["id"].asString()}"}""")
        assertEquals("two\n", Files.readString(folder.resolve("src/a.txt")))
        // Each edit keeps the text from before it, so the save's before is the original line.
        assertEquals("one\n", client.read("/api/code/edit?id=${saved["id"].asString()}")["before"].asString())
        // The edit list comes newest first, and the undo is not listed as an edit.
        assertEquals(listOf("delete", "save"), client.read("/api/code/edits").values().map { it["kind"].asString() })

        // A coding agent working in the folder, started from a script of its name.
        val bin = Files.createTempDirectory("bin").resolve("codex")
        // The script loops forever so the process stays alive while the list is read, and its file
        // name is the agent name expected.
        Files.writeString(bin, "#!/bin/sh\nwhile :; do sleep 1; done\n")
        bin.toFile().setExecutable(true)
        // Started in src, so the agent's folder is reported relative to the repository.
        val agent = ProcessBuilder(bin.toString()).directory(folder.resolve("src").toFile()).start()
        try {
            // Matched by pid, because other processes may appear in the list.
            val found = client.read("/api/code/agents").values().first { it["pid"].asLong() == agent.pid() }
            assertEquals("codex" to "src", found["name"].asString() to found["folder"].asString())
        } finally {
            // Destroyed in finally so a failed assertion leaves no process running.
            agent.destroy()
        }
    }

    @Test
    fun `a stale version, a later change and a path outside are refused`() = testApplication {
        serve(folder)
        // Version 0 does not match the file, so the save is refused with 409 and the error code.
        val stale = client.send("/api/code/save", """{"path":"src/a.txt","text":"x","version":"0"}""")
        assertEquals(409, stale.status.value)
        assertEquals("CODE_WRITE_REFUSED", stale.tree()["code"].asString())
        val version = client.read("/api/code/file?path=src/a.txt")["version"].asString()
        val id = client.send("/api/code/save", """{"path":"src/a.txt","text":"mine\n","version":"$version"}""").tree()["id"].asString()
        // Writing the file directly after the save makes undo refuse with 409 and keep the other
        // text.
        Files.writeString(folder.resolve("src/a.txt"), "theirs\n")
        assertEquals(409, client.send("/api/code/undo", """{"id":"$id"}""").status.value)
        assertEquals("theirs\n", Files.readString(folder.resolve("src/a.txt")))
        // A path that climbs out of the folder answers 400.
        assertEquals(400, client.get("/api/code/file?path=../x").status.value)
    }
}
