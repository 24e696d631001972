package com.altatix.cli.controller.review

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.live.LiveBrowser
import com.altatix.cli.controller.LiveScreenLink
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.signin.HandSignIns
import com.altatix.findbugs.signin.SignInWindow
import com.altatix.findbugs.suite.FlowTargets
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Lets a person sign in by hand to the app of the open folder.
 *
 * [register] adds the list of waiting sign-ins, asking for one, keeping or declining one, and a live
 * screen of a local browser the person signs in through. The browser only opens local addresses and
 * is closed when the screen closes.
 *
 * @param signIns where sign-ins wait and are saved
 * @param make opens the local browser shown on the live screen
 * @param workspace the folder that is open now, or null when none is
 */
class FindBugsSignInController(
    private val signIns: HandSignIns,
    private val make: () -> LiveBrowser = { LiveBrowser(visible = true) },
    private val workspace: () -> Path?,
) {

    fun register(routes: Route) {
        routes.get(API) { call.json(mapOf("requests" to signIns.requests())) }

        routes.post("$API/ask") {
            val request = call.body(AskRequest::class.java)
            val root = root(request.root)
            call.json(signIns.ask(root, request.name, request.url))
        }
        routes.post("$API/keep") {
            val root = root()
            val name = call.body(NameRequest::class.java).name
            call.json(signIns.keep(root, name))
        }
        routes.post("$API/decline") {
            call.json(mapOf("answered" to signIns.decline(call.body(IdRequest::class.java).id)))
        }

        // Live screen of a local browser a person signs in through; the browser is closed when the
        // screen ends.
        routes.socket("$API/screen", LiveScreenLink.SCREEN) {
            val query = call.request.queryParameters
            val name = query["name"].orEmpty()
            val url = query["url"].orEmpty()
            val folder = workspace()
            // Both checks run before any browser is made, so a refused screen has nothing to
            // close.
            if (folder == null || !FlowTargets.local(url)) {
                close(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    if (folder == null) "Open a folder to sign in to its app." else "A sign-in opens the app on this machine only.",
                )
                return@socket
            }
            val browser = make()
            val window =
                object : SignInWindow {
                    override suspend fun pages() = browser.pages()

                    override suspend fun save(file: Path) {
                        browser.saveSession(file)
                    }
                }
            try {
                signIns.opened(folder, name, url, window)
                val viewport = LiveScreenLink.viewport(query["width"], query["height"])
                // A missing or unreadable scale becomes 1.0, and any value is held to 1.0..2.0:
                // "3" gives 2.0 and "0.5" gives 1.0.
                val scale = (query["scale"]?.toDoubleOrNull() ?: 1.0).coerceIn(1.0, 2.0)
                browser.open(url, viewport, scale)
            } catch (refused: FindBugsException) {
                browser.close()
                close(CloseReason.Codes.CANNOT_ACCEPT, "That is not a name a sign-in can have.")
                return@socket
            } catch (missing: AutomatorSetupException) {
                // The window was already passed to opened here, so it is handed back before the
                // browser closes. The branch above does not call closed.
                signIns.closed(folder, name, window)
                browser.close()
                close(CloseReason.Codes.CANNOT_ACCEPT, "Google Chrome could not start on this machine.")
                return@socket
            } catch (failed: Throwable) {
                // Any other failure, such as a navigation that times out, hands the window back and
                // closes the browser too.
                signIns.closed(folder, name, window)
                browser.close()
                throw failed
            }
            try {
                // Navigation on the screen is kept to local addresses.
                LiveScreenLink.serve(this, browser, FlowTargets::local)
            } finally {
                // This runs whether serve returns or throws. The window is handed back first,
                // while the browser it reads from is still open.
                signIns.closed(folder, name, window)
                // Stop is best-effort; the browser is closed either way.
                runCatching { browser.stop() }
                browser.close()
            }
        }
    }

    /**
     * The folder a sign-in is saved into: the open folder, and - when the call names one - only if
     * that is the same folder once both paths are made real.
     */
    private suspend fun root(asked: String? = null): Path {
        val open = workspace() ?: throw FindBugsException(409, "Open a folder to find bugs in it.")
        // When the call names no folder, the open folder is used without comparing paths.
        if (asked == null) return open
        val same =
            runInterruptible(Dispatchers.IO) {
                try {
                    // toRealPath resolves links and needs the path to exist. A named folder that
                    // is missing or unreadable counts as a different folder and gets a 409.
                    Path.of(asked).toRealPath() == open.toRealPath()
                } catch (e: IOException) {
                    false
                }
            }
        if (!same) throw FindBugsException(409, "Another folder is open in the app.")
        return open
    }

    private data class AskRequest(val root: String? = null, val name: String = "", val url: String = "")

    private data class NameRequest(val name: String = "")

    private data class IdRequest(val id: String = "")

    private companion object {
        const val API = "/api/find-bugs/sign-ins"
    }
}
