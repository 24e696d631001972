/*
 * Starts a Chromium process with a throwaway profile, reads its DevTools address from stderr and
 * drives its first page over one WebSocket. call numbers each command, parks a future in waiting
 * under that id and suspends until the Listener completes it with the matching reply. Messages
 * without an id are events. They feed the newest screencast JPEG into frames, the page's address,
 * load state and title into page, and Authorization headers into tokens. open must run first,
 * since every command needs the socket; close ends the process and deletes the profile.
 */
package com.altatix.automator.live

import com.altatix.automator.AutomatorSetupException
import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.SpecRuntime
import com.altatix.client.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode

/** One JPEG of the page. */
class LiveFrame(val jpeg: ByteArray)

/** What the page shows now; [problem] says why it could not load. */
data class LivePage(
    val url: String = "",
    val title: String = "",
    val loading: Boolean = false,
    val problem: String? = null,
    val width: Int = 0,
    val height: Int = 0,
)

/**
 * A Chromium page driven over the DevTools protocol: it streams its screen as JPEGs and takes the
 * person's input. The browser is the one WTFCODE_CHROME names, else chromium on PATH; it runs
 * headless unless [visible] is asked and a display is there.
 */
class LiveBrowser(private val visible: Boolean = false) {
    /**
     * One replayed slot with DROP_OLDEST keeps only the newest frame. A slow collector skips
     * frames instead of holding up the socket listener, and a new collector gets the last frame at
     * once.
     */
    private val frameFlow = MutableSharedFlow<LiveFrame>(1, 0, BufferOverflow.DROP_OLDEST)
    private val pageFlow = MutableStateFlow(LivePage())
    val frames: SharedFlow<LiveFrame> = frameFlow
    val page: StateFlow<LivePage> = pageFlow
    /** The Authorization headers the page sent, for a test to sign in with. */
    val tokens = java.util.concurrent.CopyOnWriteArrayList<CapturedToken>()

    private var process: Process? = null
    private var profile: Path? = null
    private var socket: WebSocket? = null
    private var debug: String = ""
    private var viewport = Viewport(1280, 800)
    /**
     * The device scale factor: the page lays out at the viewport size, while screencast frames are
     * the viewport size times this factor.
     */
    private var scale = 1.0
    /**
     * Command ids are shared by call, the frame acknowledgements and the title lookup, so each
     * reply id matches at most one future.
     */
    private val ids = AtomicInteger()
    /**
     * Replies still to be matched, keyed by command id. call removes its entry whether it gets a
     * reply, times out or is cancelled.
     */
    private val waiting = ConcurrentHashMap<Int, CompletableFuture<JsonNode>>()
    private val http = HttpClient.newHttpClient()

    /** Starts the browser on [page] at the given size and starts its screen. */
    suspend fun open(page: String, viewport: Viewport, scale: Double = 1.0) {
        this.viewport = viewport
        this.scale = scale
        val chrome = SpecRuntime.chrome() ?: throw AutomatorSetupException("Chromium was not found: install it or set WTFCODE_CHROME.")
        try {
            // launch blocks on the process and on the socket handshake, so it runs on the IO
            // dispatcher, where cancelling the caller interrupts it.
            runInterruptible(Dispatchers.IO) { launch(chrome) }
            // The Page and Network domains must be enabled before their events arrive. Page gives
            // the load, navigation and screencast events; Network gives the request headers that
            // fill tokens.
            call("Page.enable")
            call("Network.enable")
            fit(viewport)
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged, so the coroutine is seen as cancelled rather
            // than as a setup failure.
            throw e
        } catch (e: AutomatorSetupException) {
            throw e
        } catch (e: Exception) {
            // Callers close the browser on a setup failure, so every way Chromium can fail to answer is one.
            throw AutomatorSetupException("Chromium did not answer: ${e.message}", e)
        }
        // Navigation sits outside the try because the browser is up by now. A page that fails to
        // load shows up in page.problem or as an IllegalStateException, not as a setup failure.
        navigate(page)
    }

    private fun launch(chrome: Path) {
        // The profile path is recorded before the process starts, so close can delete the folder
        // even when the start fails.
        val dir = Files.createTempDirectory("wtfcode-browser").also { profile = it }
        // visible is honoured only when DISPLAY is set. For example, visible = true on a machine
        // without DISPLAY still runs headless.
        val headless = !visible || System.getenv("DISPLAY").isNullOrBlank()
        // Port 0 lets Chromium pick a free DevTools port, which is why the address must be read
        // back from stderr. about:blank gives it a page target to attach to.
        val argv = listOfNotNull(
            chrome.toString(), "--headless".takeIf { headless }, "--remote-debugging-port=0", "--no-sandbox", "--disable-gpu",
            "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=$dir", "about:blank",
        )
        val started = try {
            // Standard output is discarded; stderr stays piped because the DevTools address is
            // read from it.
            ProcessBuilder(argv).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            throw AutomatorSetupException("Chromium could not start: ${e.message}", e)
        }
        process = started
        // Chromium names its DevTools address on stderr; the rest of stderr is drained so it never blocks.
        val reader = started.errorStream.bufferedReader()
        // readLine returns null once Chromium exits and its stderr closes, which ends the
        // sequence. A browser that dies before announcing its port therefore gives the setup error
        // instead of a hang.
        val listening = generateSequence { reader.readLine() }.firstOrNull { it.contains("DevTools listening on ") }
            ?: throw AutomatorSetupException("Chromium stopped before it opened its DevTools port.")
        // The drain thread reads stderr until the process closes it; as a daemon, it never keeps
        // the JVM alive.
        Thread.ofPlatform().daemon().start { runCatching { reader.forEachLine { } } }
        debug = URI(listening.substringAfter("DevTools listening on ").trim()).let { "http://${it.host}:${it.port}" }
        // Waits for a page target and attaches to the first one listed.
        val target = pages(true).first()
        // The handshake may take at most 10 seconds; from then on, replies and events reach the
        // Listener.
        socket = http.newWebSocketBuilder().buildAsync(URI(target.path("webSocketDebuggerUrl").asString()), Listener()).get(10, TimeUnit.SECONDS)
    }

    /** The page targets, as /json/list gives them. */
    private fun pages(wait: Boolean): List<JsonNode> {
        // When waiting, it polls up to 50 times, 100 ms apart, about five seconds in all, before
        // giving up. Without waiting, the single read is returned even when it is empty.
        repeat(if (wait) 50 else 1) {
            val list = Json.mapper.readTree(http.send(HttpRequest.newBuilder(URI("$debug/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body())
                .filter { it.path("type").asString() == "page" }
            if (list.isNotEmpty() || !wait) return list
            Thread.sleep(100)
        }
        throw AutomatorSetupException("Chromium opened no page.")
    }

    /** The addresses of the open pages. */
    suspend fun pages(): List<String> = runInterruptible(Dispatchers.IO) { pages(false).map { it.path("url").asString() } }

    suspend fun navigate(url: String) {
        // The address and the loading flag are set before the command is sent, so observers see
        // the new address at once; any problem from an earlier load is cleared.
        pageFlow.value = pageFlow.value.copy(url = url, loading = true, problem = null)
        val answer = call("Page.navigate", mapOf("url" to url))
        // errorText is present when Chromium could not load the address. Loading then stops and
        // the text becomes page.problem. A navigation that works leaves loading true until
        // Page.loadEventFired arrives.
        answer.path("errorText").asString(null)?.let { pageFlow.value = pageFlow.value.copy(loading = false, problem = it) }
    }

    suspend fun reload() {
        call("Page.reload")
    }

    suspend fun back() = step(-1)

    suspend fun forward() = step(1)

    /**
     * Moves one entry through the page's history. When no entry exists at that index, for example
     * going back from index 0, get returns null and nothing is sent.
     */
    private suspend fun step(by: Int) {
        val history = call("Page.getNavigationHistory")
        val entry = history.path("entries").get(history.path("currentIndex").asInt() + by) ?: return
        call("Page.navigateToHistoryEntry", mapOf("entryId" to entry.path("id").asInt()))
    }

    /** Resizes the page and restarts the screen at the new size. */
    suspend fun fit(viewport: Viewport) {
        this.viewport = viewport
        call("Emulation.setDeviceMetricsOverride", mapOf("width" to viewport.width, "height" to viewport.height, "deviceScaleFactor" to scale, "mobile" to false))
        pageFlow.value = pageFlow.value.copy(width = viewport.width, height = viewport.height)
        // A screencast may not be running yet, as on the first fit during open, so a failed stop
        // is ignored.
        runCatching { call("Page.stopScreencast") }
        // Frame bounds are the viewport times the scale; for example, 1280×800 at a scale of 1.5
        // gives at most 1920×1200.
        call("Page.startScreencast", mapOf("format" to "jpeg", "quality" to 70, "maxWidth" to (viewport.width * scale).toInt(), "maxHeight" to (viewport.height * scale).toInt()))
    }

    /**
     * Each LiveInput becomes one DevTools Input command, with x and y passed on unchanged.
     */
    suspend fun input(input: LiveInput) {
        when (input) {
            is LiveInput.Pointer -> call("Input.dispatchMouseEvent", mapOf(
                "type" to when (input.kind) {
                    LiveInput.Pointer.Kind.DOWN -> "mousePressed"
                    LiveInput.Pointer.Kind.UP -> "mouseReleased"
                    // A move carries button none, since a move presses nothing.
                    LiveInput.Pointer.Kind.MOVE -> "mouseMoved"
                },
                "x" to input.x, "y" to input.y,
                "button" to if (input.kind == LiveInput.Pointer.Kind.MOVE) "none" else input.button,
                "clickCount" to input.clicks,
            ))
            is LiveInput.Key -> call("Input.dispatchKeyEvent", mapOf(
                "type" to if (input.down) "rawKeyDown" else "keyUp",
                "key" to input.key,
                "windowsVirtualKeyCode" to (KEYS[input.key] ?: input.key.singleOrNull()?.uppercaseChar()?.code ?: 0),
            ))
            is LiveInput.Text -> call("Input.insertText", mapOf("text" to input.text))
            is LiveInput.Wheel -> call("Input.dispatchMouseEvent", mapOf(
                "type" to "mouseWheel", "x" to input.x, "y" to input.y, "deltaX" to input.deltaX, "deltaY" to input.deltaY,
            ))
        }
    }

    /** Writes the page's cookies in Playwright's storage-state shape, so tests can start signed in. */
    suspend fun saveSession(file: Path) {
        // Cookies are taken from every origin the browser holds, not just the current page.
        // origins is left empty, so no page storage goes into the file.
        val cookies = call("Network.getAllCookies").path("cookies")
        runInterruptible(Dispatchers.IO) {
            // The parent folder is found from the absolute path, so a bare file name still has a
            // folder to create.
            Files.createDirectories(file.toAbsolutePath().parent)
            Files.writeString(file, Json.write(mapOf("cookies" to cookies, "origins" to emptyList<Any>())))
        }
    }

    /** The value of [expression] in the page. */
    suspend fun evaluate(expression: String): JsonNode =
        call("Runtime.evaluate", mapOf("expression" to expression, "returnByValue" to true)).path("result").path("value")

    /** Stops the screen; the browser stays open until [close]. */
    suspend fun stop() {
        // Does nothing when the browser was never opened or has been closed.
        socket?.let { call("Page.stopScreencast") }
    }

    fun close() {
        socket?.abort()
        socket = null
        // The process is asked to stop and gets 3 seconds to exit before it is killed.
        process?.let { it.destroy(); if (!it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly() }
        process = null
        // Each field is cleared after use, so a second close finds nothing left to end or delete.
        profile?.let { dir -> runCatching { dir.toFile().deleteRecursively() } }
        profile = null
    }

    private suspend fun call(method: String, params: Map<String, Any?> = emptyMap()): JsonNode {
        // Commands need the socket that open creates; before open or after close, they fail as a
        // setup error.
        val open = socket ?: throw AutomatorSetupException("The browser is not open.")
        val id = ids.incrementAndGet()
        // The future is registered before the send, so a reply that arrives at once still finds
        // it.
        val answer = CompletableFuture<JsonNode>().also { waiting[id] = it }
        send(open, mapOf("id" to id, "method" to method, "params" to params))
        val reply = try {
            // Every command gets at most 30 seconds; a timeout or a cancellation still removes the
            // future in finally.
            withTimeoutOrNull(30_000) { answer.await() } ?: throw IllegalStateException("$method had no answer from Chromium.")
        } finally {
            waiting.remove(id)
        }
        // A DevTools error reply carries error instead of result, and it becomes an
        // IllegalStateException that names the method.
        reply.get("error")?.let { throw IllegalStateException("$method: ${it.path("message").asString()}") }
        return reply.path("result")
    }

    // The socket takes one message at a time: a send while another is pending fails.
    private fun send(open: WebSocket, message: Map<String, Any?>) = synchronized(open) { open.sendText(Json.write(message), true).join() }

    private fun event(message: JsonNode) {
        val params = message.path("params")
        when (message.path("method").asString()) {
            "Page.screencastFrame" -> {
                // With DROP_OLDEST, tryEmit never suspends and always succeeds, which matters
                // because this runs on the socket's listener thread.
                frameFlow.tryEmit(LiveFrame(Base64.getDecoder().decode(params.path("data").asString())))
                // The acknowledgement lets Chromium send the next frame. Its reply has no waiting
                // future, so the Listener drops it.
                socket?.let { send(it, mapOf("id" to ids.incrementAndGet(), "method" to "Page.screencastFrameAck", "params" to mapOf("sessionId" to params.path("sessionId").asInt()))) }
            }
            "Network.requestWillBeSent" -> params.path("request").path("headers").path("Authorization").asString(null)
                ?.let { tokens += CapturedToken(params.path("request").path("url").asString(), it) }
            "Page.frameNavigated" -> if (params.path("frame").path("parentId").isMissingNode) {
                // Only the top frame, which has no parentId, changes the page's address;
                // navigations inside iframes are ignored.
                pageFlow.value = pageFlow.value.copy(url = params.path("frame").path("url").asString(), loading = true)
            }
            "Page.loadEventFired" -> {
                // The title is read after the load, on another thread, so this listener never waits on itself.
                pageFlow.value = pageFlow.value.copy(loading = false)
                socket?.let { open ->
                    val id = ids.incrementAndGet()
                    // The reply completes the stored future, so the action hangs on that one.
                    waiting[id] = CompletableFuture<JsonNode>().also { it.whenComplete { reply, _ ->
                        waiting.remove(id)
                        // Runtime.evaluate puts the string under result.result.value; when that
                        // value is missing, the title stays as it was.
                        reply?.path("result")?.path("result")?.path("value")?.asString(null)?.let { pageFlow.value = pageFlow.value.copy(title = it) }
                    } }
                    send(open, mapOf("id" to id, "method" to "Runtime.evaluate", "params" to mapOf("expression" to "document.title")))
                }
            }
        }
    }

    /**
     * Gathers the socket's text, which may arrive in fragments, and dispatches each whole message.
     */
    private inner class Listener : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                // Text that does not parse is dropped rather than stopping the listener.
                val message = runCatching { Json.mapper.readTree(text.toString()) }.getOrNull()
                text.setLength(0)
                if (message != null) {
                    val id = message.get("id")?.asInt()
                    // Replies carry the id of their command and events carry none. A failing event
                    // handler is swallowed, so one bad event does not end the stream.
                    if (id != null) waiting[id]?.complete(message) else runCatching { event(message) }
                }
            }
            // The socket delivers more data only after this request, so one more message is asked
            // for after every fragment.
            webSocket.request(1)
            return null
        }
    }

    /**
     * KEYS covers DOM key names that type no text. Any other single character uses its upper-case
     * code, so a gives 65, and any other name gets 0.
     */
    private companion object {
        // The Windows key codes Chromium needs to act on keys that type no text.
        val KEYS = mapOf(
            "Backspace" to 8, "Tab" to 9, "Enter" to 13, "Escape" to 27, "PageUp" to 33, "PageDown" to 34, "End" to 35,
            "Home" to 36, "ArrowLeft" to 37, "ArrowUp" to 38, "ArrowRight" to 39, "ArrowDown" to 40, "Delete" to 46,
        )
    }
}
