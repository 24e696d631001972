/*
 * Runs recording HTTP proxies on loopback. Each tap is an HttpServer whose handler forwards the
 * request to its target through one shared HttpClient, writes the answer back and records the
 * call. Calls and peer matches persist to JSON files under the data folder. A single sequence
 * value, seq, numbers every call and event, and follow turns its changes into pages of events for
 * live sockets. The call, event, match and traffic state is guarded by synchronized(this), and
 * taps sit in a concurrent map.
 */
package com.altatix.livewire

import com.altatix.assistant.JsonFiles
import com.altatix.livewire.model.Board
import com.altatix.livewire.model.EventPage
import com.altatix.livewire.model.Flow as WireFlow
import com.altatix.livewire.model.Peer
import com.altatix.livewire.model.Tap
import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.Wire
import com.altatix.livewire.model.WireCall
import com.altatix.livewire.model.WireEvent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import tools.jackson.core.type.TypeReference

/**
 * Live traffic between the user's services: taps are recording proxies on loopback, their calls are
 * kept in [data]/calls.json and can be replayed; sampled connections are shown beside them.
 */
class LiveWire(data: Path) {
    private val files = JsonFiles(data)
    /**
     * Requests are forced to HTTP/1.1. Connecting has a 5-second limit, separate from the
     * 60-second limit per request in forward.
     */
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build()
    private val taps = ConcurrentHashMap<String, Pair<Tap, HttpServer>>()
    private val calls = ArrayDeque(files.read(CALLS, CALL_LIST) { emptyList() })
    private val events = ArrayDeque<WireEvent>()
    private var matches: Map<String, String> = files.read(MATCHES, MATCH_MAP) { emptyMap() }
    private var traffic = Triple(emptyList<Peer>(), emptyList<Wire>(), emptyList<WireFlow>())
    /**
     * Starts from the last stored call's record, so numbering continues across restarts, while
     * events start empty.
     */
    private val seq = MutableStateFlow(calls.lastOrNull()?.record ?: 0L)
    private val watching = MutableStateFlow(0)

    /** How many live sockets follow the board; traffic is sampled only while some do. */
    val watchers: StateFlow<Int> = watching

    fun board(): Board = synchronized(this) {
        // Shows only the latest 100 of the up to 1000 kept calls.
        Board(taps.values.map { it.first }, calls.takeLast(BOARD_CALLS), traffic.first, traffic.second, traffic.third, matches, seq.value)
    }

    fun open(request: TapRequest): Tap {
        val target = request.target.trim().let { if (it.toIntOrNull() != null) "127.0.0.1:$it" else it.removePrefix("http://").trimEnd('/') }
        if (target.isEmpty() || runCatching { URI("http://$target").port }.getOrDefault(-1) <= 0) {
            throw LiveWireException(400, "Name the target as host:port or a port.")
        }
        // Port 0 lets the system choose; the chosen port is read back from server.address.
        if (request.port !in 0..65535) throw LiveWireException(400, "The tap port must be 0 to 65535.")
        val server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), request.port), 0)
        } catch (e: java.io.IOException) {
            throw LiveWireException(409, "Port ${request.port} cannot be tapped: ${e.message}")
        }
        val tap = Tap(UUID.randomUUID().toString(), request.name?.takeIf { it.isNotBlank() } ?: target, server.address.port, target)
        server.createContext("/") { pass(tap, it) }
        // Each call waits on its target, so each gets its own thread.
        server.executor = Executors.newVirtualThreadPerTaskExecutor()
        server.start()
        // The tap is listed only after its server is running.
        taps[tap.id] = tap to server
        event("tap")
        return tap
    }

    fun close(id: String): Board {
        // An unknown id gives 404 before any server is touched. stop(0) does not wait for
        // exchanges in progress.
        val (_, server) = taps.remove(id) ?: throw LiveWireException(404, "There is no tap $id.")
        server.stop(0)
        event("tap")
        return board()
    }

    /**
     * Searches only the kept calls, so a record trimmed past 1000 gives 404 here and in replay.
     */
    fun call(record: Long): WireCall = synchronized(this) { calls.firstOrNull { it.record == record } }
        ?: throw LiveWireException(404, "There is no call $record.")

    /** Sends the recorded request again to the same target and records the answer as a new call. */
    fun replay(record: Long): WireCall {
        val old = call(record)
        val started = System.currentTimeMillis()
        // The body is resent from its stored text, which is cut to 64 KiB and decoded as UTF-8. A
        // large or binary body can therefore differ from the original.
        val (status, body) = forward(old.target, old.method, old.path, old.requestHeaders, old.requestBody.toByteArray())
        return record(old.copy(at = started, status = status, responseBody = text(body), durationMs = System.currentTimeMillis() - started, replayOf = record))
    }

    fun clear() {
        synchronized(this) {
            calls.clear()
            // Peer matches and the event history are left as they are.
            traffic = Triple(emptyList(), emptyList(), emptyList())
            files.write(CALLS, emptyList<WireCall>())
        }
        event("clear")
    }

    /** Says which deployable a guessed peer is; no deployable forgets the match. */
    fun match(guess: String, deployable: String?): Board {
        if (guess.isBlank()) throw LiveWireException(400, "Say which peer to match.")
        synchronized(this) {
            matches = if (deployable == null) matches - guess else matches + (guess to deployable)
            files.write(MATCHES, matches)
        }
        event("match")
        return board()
    }

    /** Pages of events after [after], as they come. */
    fun follow(after: Long): Flow<EventPage> = flow {
        // Each change of seq reads every kept event past the cursor. Conflated StateFlow values
        // lose nothing while the gap stays within 1000. For example, after 5 with events 6 to 8
        // waiting, one page ends at cursor 8.
        var cursor = after
        seq.collect {
            val fresh = synchronized(this@LiveWire) { events.filter { it.seq > cursor } }
            if (fresh.isNotEmpty()) {
                cursor = fresh.last().seq
                emit(EventPage(fresh, cursor))
            }
        }
    }.onStart { watching.update(1) }.onCompletion { watching.update(-1) }

    fun traffic(peers: List<Peer>, wires: List<Wire>, flows: List<WireFlow>) {
        val next = Triple(peers, wires, flows)
        // Announces only when the sampled lists differ from the last ones.
        if (synchronized(this) { (traffic != next).also { traffic = next } }) event("traffic")
    }

    /**
     * Locks on the counter flow itself, so concurrent watchers adding and removing are never lost.
     */
    private fun MutableStateFlow<Int>.update(by: Int) = synchronized(this) { value += by }

    private fun pass(tap: Tap, exchange: HttpExchange) {
        val started = System.currentTimeMillis()
        // Hop-by-hop headers are dropped, and repeated values are joined with commas.
        val headers = exchange.requestHeaders.entries.filter { it.key.lowercase() !in HOP }.associate { it.key to it.value.joinToString(",") }
        val body = exchange.requestBody.readAllBytes()
        // The raw path and query are kept, so percent-encoding reaches the target unchanged.
        val path = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val (status, answer) = forward(tap.target, exchange.requestMethod, path, headers, body)
        // -1 tells HttpServer there is no body; otherwise the exact length is sent.
        exchange.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
        // Record 0 is a placeholder; record assigns the real number.
        record(WireCall(0, tap.id, tap.target, started, exchange.requestMethod, path, headers, text(body), status, text(answer), System.currentTimeMillis() - started))
    }

    // An unreachable target answers 502, as a proxy would.
    private fun forward(target: String, method: String, path: String, headers: Map<String, String>, body: ByteArray): Pair<Int, ByteArray> = try {
        val request = HttpRequest.newBuilder(URI("http://$target$path")).timeout(Duration.ofSeconds(60))
            .method(method, if (body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
        // Headers the HttpClient refuses to set are skipped instead of failing the call.
        headers.forEach { (k, v) -> runCatching { request.header(k, v) } }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        response.statusCode() to response.body()
    } catch (e: Exception) {
        502 to "The tap could not reach $target: ${e.message}".toByteArray()
    }

    private fun record(call: WireCall): WireCall {
        // Numbered, kept and announced under one lock, so record numbers never repeat.
        synchronized(this) {
            // If seq is 41, the call becomes 42 and event then sets seq to 42, so a call and its
            // event share one number.
            val numbered = call.copy(record = seq.value + 1)
            calls.addLast(numbered)
            while (calls.size > KEPT) calls.removeFirst()
            // The whole kept list is rewritten to the file on every call.
            files.write(CALLS, calls.toList())
            event("call", numbered)
            return numbered
        }
    }

    private fun event(kind: String, call: WireCall? = null) = synchronized(this) {
        // Events without a call take the next number after seq.
        val next = if (call != null) call.record else seq.value + 1
        events.addLast(WireEvent(next, kind, call))
        while (events.size > KEPT) events.removeFirst()
        seq.value = next
    }

    /**
     * Only the first 64 KiB is kept. A multi-byte character cut at that edge decodes as a
     * replacement character.
     */
    private fun text(bytes: ByteArray) = bytes.copyOf(minOf(bytes.size, BODY_BYTES)).decodeToString()

    private companion object {
        const val CALLS = "calls.json"
        const val MATCHES = "matches.json"
        const val KEPT = 1000
        const val BOARD_CALLS = 100
        const val BODY_BYTES = 64 * 1024
        val HOP = setOf("host", "connection", "content-length", "expect", "upgrade", "transfer-encoding", "keep-alive")
        val CALL_LIST = object : TypeReference<List<WireCall>>() {}
        val MATCH_MAP = object : TypeReference<Map<String, String>>() {}
    }
}
