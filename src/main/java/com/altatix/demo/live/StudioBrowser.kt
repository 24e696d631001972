/*
 * Opens loopback-only pages in one LiveBrowser per StudioScreen and tracks them in open until
 * released. The tracked screens feed keepSignIn, which saves the session of the latest screen
 * showing an origin to a file named after it, and tokens; frame waits, then takes the next JPEG
 * the browser emits.
 */
package com.altatix.demo.live

import com.altatix.automator.live.CapturedToken
import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.run.Viewport
import com.altatix.demo.DemoException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** A studio screen: the browser showing the user's app. */
class StudioScreen(val browser: LiveBrowser)

/** Opens the user's app, on loopback only, in headless Chromium for the studio and its recordings. */
class StudioBrowser(private val sessions: Path) {
    private val open = java.util.concurrent.CopyOnWriteArrayList<StudioScreen>()

    suspend fun open(url: String, viewport: Viewport, scale: Double = 1.0): StudioScreen {
        // Java's URI keeps IPv6 literals in brackets, hence [::1] in LOOPBACK; an unparsable url
        // has no host and is refused with 403.
        val host = runCatching { URI(url).host }.getOrNull()
        if (!url.startsWith("http") || host !in LOOPBACK) throw DemoException(403, "The studio opens only apps on this machine, not $url.")
        val browser = LiveBrowser()
        try {
            browser.open(url, viewport, scale)
        } catch (e: Exception) {
            // A browser that failed to open is closed before the error becomes a 503.
            browser.close()
            throw DemoException(503, e.message ?: "The studio browser did not start.")
        }
        // Only a successfully opened screen is tracked.
        return StudioScreen(browser).also(open::add)
    }

    fun release(screen: StudioScreen) {
        open.remove(screen)
        screen.browser.close()
    }

    /** Keeps the sign-in of the open screen showing [origin]; one studio serves every folder, so it is kept by origin. */
    suspend fun keepSignIn(root: Path, origin: String) {
        // The most recently opened screen whose url starts with origin wins.
        val screen = open.lastOrNull { it.browser.page.value.url.startsWith(origin) }
            ?: throw DemoException(409, "Open $origin in the studio and sign in first.")
        screen.browser.saveSession(kept(origin))
    }

    fun forgetSignIn(root: Path, origin: String) {
        Files.deleteIfExists(kept(origin))
    }

    /** The next frame of the screen, once the page had [settle] ms to draw. */
    suspend fun frame(screen: StudioScreen, settle: Long = 700): ByteArray? {
        kotlinx.coroutines.delay(settle)
        // After the settle delay, waits at most 5 seconds for a frame; none gives null.
        return withTimeoutOrNull(5_000) { screen.browser.frames.first().jpeg }
    }

    /** The sign-in kept for [flavor] (an origin), copied into [out] so a recording can start signed in. */
    fun session(out: Path, flavor: String): Path {
        val kept = kept(flavor)
        val copy = out.resolve("session.json")
        Files.createDirectories(out)
        // With no kept sign-in nothing is copied, and the returned path may not exist.
        if (Files.isRegularFile(kept)) Files.copy(kept, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        return copy
    }

    /** The Authorization headers the open screens sent. */
    fun tokens(): List<CapturedToken> = open.flatMap { it.browser.tokens }

    /** Where the sign-in of [origin] is kept. */
    fun kept(origin: String): Path = sessions.resolve(origin.replace(Regex("[^A-Za-z0-9]+"), "_") + ".json")

    private companion object {
        val LOOPBACK = setOf("localhost", "127.0.0.1", "[::1]", "::1")
    }
}
