/*
 * Runs one Copilot language server process and exchanges LSP-framed JSON-RPC messages with it.
 * start launches the process, starts a daemon reader thread and performs the initialize handshake.
 * request registers a deferred reply under a fresh id before sending; the reader thread completes
 * it when the matching response arrives. send and the reader's own replies both lock the process's
 * stdin stream, so frames never interleave. When the stream ends or reading fails, every waiting
 * request fails.
 */
package com.altatix.completion.inline.copilot

import com.altatix.client.Json
import com.altatix.completion.CompletionException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode

/**
 * One Copilot language server, spoken to over its stdin and stdout as the Language Server Protocol
 * frames it (Content-Length headers, JSON-RPC bodies).
 */
class CopilotServer {
    @Volatile private var process: Process? = null
    /**
     * Requests waiting for a reply, by id. Entries are removed when the request returns, fails or
     * times out.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonNode>>()
    private val ids = AtomicInteger()

    /**
     * Checks the live process, so a server that exited counts as stopped even before close.
     */
    val running get() = process?.isAlive == true

    /** Starts [command] unless a server runs already, and initializes it. */
    suspend fun start(command: List<String>, root: String?) {
        if (running) return
        val started = try {
            // stderr is discarded, so unread error output cannot fill its pipe and stall the
            // server.
            withContext(Dispatchers.IO) { ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start() }
        } catch (e: IOException) {
            throw CompletionException(502, "Copilot could not be started: ${e.message}")
        }
        process = started
        Thread.ofPlatform().daemon().name("copilot-reader").start { read(started.inputStream, started.outputStream) }
        // The protocol needs the initialize reply before the initialized notification; request's
        // wait keeps that order.
        request("initialize", mapOf("processId" to ProcessHandle.current().pid(), "rootUri" to root?.let { "file://$it" }, "capabilities" to emptyMap<String, Any>(),
            "initializationOptions" to mapOf("editorInfo" to mapOf("name" to "wtfcode", "version" to "1"), "editorPluginInfo" to mapOf("name" to "wtfcode", "version" to "1"))))
        notify("initialized", emptyMap<String, Any>())
    }

    suspend fun request(method: String, params: Any): JsonNode {
        val id = ids.incrementAndGet()
        val answer = CompletableDeferred<JsonNode>()
        // The reply is registered before sending, so a fast response still finds it.
        pending[id] = answer
        try {
            send(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))
            // Waits at most 20 seconds; a timeout throws out of request.
            val reply = withTimeout(TIMEOUT) { answer.await() }
            // A non-null "error" member becomes a 502 carrying the server's message; otherwise
            // "result" is returned.
            reply["error"]?.takeUnless { it.isNull }?.let { throw CompletionException(502, "Copilot: ${it["message"]?.asString()}") }
            return reply["result"]
        } finally {
            pending.remove(id)
        }
    }

    fun notify(method: String, params: Any) = send(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params))

    suspend fun close() {
        val running = process ?: return
        // Asks for an orderly shutdown with a 2-second limit, then sends exit. Failures are
        // ignored, so close goes on to stop the process.
        runCatching { withTimeout(2000) { request("shutdown", emptyMap<String, Any>()) }; notify("exit", emptyMap<String, Any>()) }
        // A process still alive after two more seconds is destroyed.
        withContext(Dispatchers.IO) { if (!running.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) running.destroy() }
        process = null
    }

    private fun send(message: Any) {
        val out = process?.outputStream ?: throw CompletionException(409, "The Copilot server is not running.")
        val body = Json.mapper.writeValueAsBytes(message)
        synchronized(out) {
            // The length counts the body's bytes, and a blank line ends the header.
            out.write("Content-Length: ${body.size}\r\n\r\n".toByteArray())
            out.write(body)
            out.flush()
        }
    }

    private fun read(input: InputStream, output: OutputStream) = runCatching {
        while (true) {
            var length = -1
            while (true) {
                // The end of the stream ends the reader.
                val header = line(input) ?: return@runCatching
                if (header.isEmpty()) break
                if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
            }
            val message = Json.mapper.readTree(input.readNBytes(length))
            val id = message["id"]
            when {
                // A message with both a method and an id is a request from the server; it gets a
                // null result. Notifications, which have no id, are ignored.
                message.has("method") && id != null -> synchronized(output) {
                    // The server's own requests (messages to show, progress) need only an answer.
                    val body = Json.mapper.writeValueAsBytes(mapOf("jsonrpc" to "2.0", "id" to id, "result" to null))
                    output.write("Content-Length: ${body.size}\r\n\r\n".toByteArray()); output.write(body); output.flush()
                }
                // A message with an id but no method answers one of our requests.
                id != null -> pending[id.asInt()]?.complete(message)
            }
        }
    }.also { pending.values.forEach { it.completeExceptionally(CompletionException(502, "The Copilot server stopped.")) } }

    /**
     * Reads one header line byte by byte, dropping the CR of a CRLF. Null means the stream ended.
     */
    private fun line(input: InputStream): String? {
        val text = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return text.toString().trimEnd('\r')
            text.append(b.toChar())
        }
    }

    private companion object {
        const val TIMEOUT = 20_000L
    }
}
