/*
 * Tracks sign-ins a person is asked to do in a browser window and saves the window's session for
 * tests to start from. ask records a WAITING request for a local address; opened and closed
 * register the live window by folder and name; keep saves that window's session file and marks the
 * request KEPT; decline marks a waiting one DECLINED. Requests live in one sign-ins.json for all
 * folders, and every change rewrites it inside Stored.lock, while open windows live only in
 * memory.
 */
package com.altatix.findbugs.signin

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.Stored
import com.altatix.findbugs.suite.FlowTargets
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The browser a person signs in through. */
interface SignInWindow {
    suspend fun pages(): List<String>

    suspend fun save(file: Path)
}

/**
 * Sign-ins asked of the person, kept in `<data>/sign-ins.json`; a kept one saves the window's
 * session to `<data>/sessions/<folder key>/<name>.json`, which tests start from.
 */
class HandSignIns(private val data: Path) {
    /**
     * Keyed by folder and sign-in name; lost when the app stops, so keep needs the window opened
     * in this run.
     */
    private val windows = ConcurrentHashMap<Pair<Path, String>, SignInWindow>()

    fun requests(): List<SignInKept> = kept().filter { it.state == "WAITING" }

    fun ask(root: Path, name: String, url: String): SignInKept {
        named(name)
        if (!FlowTargets.local(url)) throw FindBugsException(400, "A sign-in opens the app on this machine only.")
        // The request list is not split by folder, so a new request replaces any entry with the
        // same name.
        return SignInKept(UUID.randomUUID().toString(), name, url, "WAITING").also { asked -> changed { it.filter { k -> k.name != name } + asked } }
    }

    fun opened(root: Path, name: String, url: String, window: SignInWindow) {
        named(name)
        // A later window under the same folder and name replaces the earlier one.
        windows[root to name] = window
    }

    fun closed(root: Path, name: String, window: SignInWindow) {
        // Removes the entry only if it is still this window, so closing an old window leaves a
        // newer one in place.
        windows.remove(root to name, window)
    }

    /** Saves the session of the open window of [name]. */
    suspend fun keep(root: Path, name: String): SignInKept {
        val window = windows[root to name] ?: throw FindBugsException(404, "No sign-in window named $name is open.")
        window.save(session(root, name))
        // Without an earlier request, a new entry is made with the window's first page as its
        // address, or empty when it has none.
        val asked = kept().firstOrNull { it.name == name } ?: SignInKept(UUID.randomUUID().toString(), name, window.pages().firstOrNull().orEmpty())
        return asked.copy(state = "KEPT").also { done -> changed { it.filter { k -> k.name != name } + done } }
    }

    /**
     * Only a WAITING request can be declined; the result says whether one was found.
     */
    fun decline(id: String): Boolean = kept().any { it.id == id && it.state == "WAITING" }
        .also { found -> if (found) changed { list -> list.map { if (it.id == id) it.copy(state = "DECLINED") else it } } }

    /**
     * The folder key without ".json" names the directory, so each folder's sessions sit apart.
     */
    fun session(root: Path, name: String): Path = data.resolve("sessions").resolve(Stored.key(root).removeSuffix(".json")).resolve("$name.json")

    private fun named(name: String) {
        if (!NAME.matches(name)) throw FindBugsException(400, "A sign-in name is 1 to 40 letters, digits, '.', '_' or '-'.")
    }

    private fun kept(): List<SignInKept> = Stored.readList(data.resolve("sign-ins.json"), SignInKept::class.java)

    /**
     * Reads and writes inside the lock, so the change applies to the list as it is at that moment.
     */
    private fun changed(change: (List<SignInKept>) -> List<SignInKept>) = synchronized(Stored.lock) {
        Stored.write(data.resolve("sign-ins.json"), change(kept()))
    }

    private companion object {
        val NAME = Regex("[A-Za-z0-9._-]{1,40}")
    }
}
