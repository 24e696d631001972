package com.altatix.cli.controller

import com.altatix.automator.live.LiveBrowser
import com.altatix.automator.live.LiveInput
import com.altatix.automator.run.Viewport
import com.altatix.client.Json
import com.altatix.websocket.Message
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.Socket
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode

/**
 * The browser side of a live-view socket: every JPEG frame the machine's page produces goes out
 * as one binary message — no encoding in between — and every control packet the user produces
 * arrives the other way as one JSON object. Frames and page state are sent until the incoming
 * side of the socket ends, then both senders are cancelled.
 */
public object LiveScreenLink {

    /**
     * When the link cannot keep up, the oldest queued frame is dropped so the newest one
     * still goes out.
     */
    val SCREEN: OutboxPolicy =
        OutboxPolicy(capacity = 8, maxBytes = 16L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)

    public suspend fun serve(
        socket: Socket,
        browser: LiveBrowser,
        mayNavigate: (String) -> Boolean,
    ) {
        // Both senders run in the socket's scope, alongside the incoming loop below.
        val frames = socket.launch {
            browser.frames.collect { socket.send(Message.Binary(it.jpeg)) }
        }
        val page = socket.launch {
            browser.page.collect { state ->
                socket.send(
                    Message.Text(
                        Json.mapper.writeValueAsBytes(
                            mapOf(
                                "type" to "page",
                                "url" to state.url,
                                "title" to state.title,
                                "loading" to state.loading,
                                "problem" to state.problem,
                                "width" to state.width,
                                "height" to state.height,
                            ),
                        ),
                    ),
                )
            }
        }
        // The senders live only as long as the incoming side, whether it ends normally or with an
        // exception.
        try {
            socket.incoming.collect { message ->
                if (message is Message.Text) {
                    // Text that is not valid JSON is skipped, and binary messages from the user
                    // are ignored entirely.
                    val sent = runCatching { Json.mapper.readTree(message.bytes) }.getOrNull()
                        ?: return@collect
                    // Any failure while handling one packet is swallowed, so a bad packet cannot
                    // end the incoming loop and, through the finally block, stop the frames.
                    runCatching { handle(sent, browser, mayNavigate) }
                }
            }
        } finally {
            frames.cancel()
            page.cancel()
        }
    }

    private suspend fun handle(
        sent: JsonNode,
        browser: LiveBrowser,
        mayNavigate: (String) -> Boolean,
    ) {
        /** Missing fields read as 0. */
        fun number(name: String): Double = sent.get(name)?.asDouble() ?: 0.0

        // A packet with no "type" reads as null and falls through to the ignored branch.
        when (sent.get("type")?.asString()) {
            "reload" -> browser.reload()
            "resize" ->
                browser.fit(
                    viewport(sent.get("width")?.asString(), sent.get("height")?.asString()),
                )
            "forward" -> browser.forward()
            "pointer" ->
                browser.input(
                    LiveInput.Pointer(
                        kind = when (sent.get("kind")?.asString()) {
                            "down" -> LiveInput.Pointer.Kind.DOWN
                            "up" -> LiveInput.Pointer.Kind.UP
                            else -> LiveInput.Pointer.Kind.MOVE
                        },
                        x = number("x"),
                        y = number("y"),
                        button = sent.get("button")?.asString() ?: "left",
                        // Single, double or triple click; anything else is clamped into that range.
                        clicks = (sent.get("clicks")?.asInt() ?: 1).coerceIn(1, 3),
                    ),
                )
            "key" -> {
                // Empty keys and keys longer than 32 characters are dropped without input. A
                // missing "down" counts as a key press.
                val key = sent.get("key")?.asString()?.takeIf { it.isNotEmpty() && it.length <= 32 }
                    ?: return
                browser.input(LiveInput.Key(down = sent.get("down")?.asBoolean() ?: true, key = key))
            }
            "back" -> browser.back()
            "text" -> {
                // Empty text and text over 10,000 characters are dropped without typing anything.
                val text = sent.get("text")?.asString()?.takeIf { it.isNotEmpty() && it.length <= 10_000 }
                    ?: return
                browser.input(LiveInput.Text(text))
            }
            "wheel" ->
                browser.input(
                    LiveInput.Wheel(
                        x = number("x"),
                        y = number("y"),
                        deltaX = number("dx"),
                        deltaY = number("dy"),
                    ),
                )
            "navigate" -> sent.get("url")?.asString()?.let {
                // URLs that mayNavigate rejects are dropped with no reply to the user.
                if (mayNavigate(it)) browser.navigate(it)
            }
            else -> Unit // Unknown packets are ignored.
        }
    }

    /** The size of the user's window; missing or unparsable values fall back to 1280x800. */
    fun viewport(width: String?, height: String?): Viewport {
        // Decimal strings are truncated, so "1919.9" gives 1919. "NaN" becomes 0 and is then
        // raised to 320, and "Infinity" becomes Int.MAX_VALUE and is then lowered to 3840.
        val w = width?.toDoubleOrNull()?.toInt() ?: 1280
        val h = height?.toDoubleOrNull()?.toInt() ?: 800
        // Clamped to 320..3840 wide and 240..2160 high.
        return Viewport(w.coerceIn(320, 3840), h.coerceIn(240, 2160))
    }
}
