/*
 * Plain data types shared by the live-wire feature: the roles of deployables, tap requests and
 * open taps, and calls recorded through a tap. It also holds the peers, wires and flows sampled
 * from sockets, and the event pages and board that carry them to the client. Only Role has
 * behavior, a lookup by name.
 */
package com.altatix.livewire.model

/** What a deployable is to the others; the board draws each kind its own way. */
enum class Role {
    API, WEB, WORKER, DATABASE, CACHE, OTHER;

    companion object {
        /**
         * The name is trimmed and compared without case, so " api " gives API; a null or unknown
         * name gives null instead of throwing.
         */
        fun of(name: String?): Role? = entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
    }
}

/** Opens a recording proxy on [port] (0 picks a free one) in front of [target] ("host:port" or a port). */
data class TapRequest(val target: String = "", val port: Int = 0, val name: String? = null)

data class Tap(val id: String, val name: String, val port: Int, val target: String)

/** One request through a tap and its answer; bodies are kept up to 64 KiB. */
data class WireCall(
    val record: Long,
    val tap: String,
    val target: String,
    val at: Long,
    val method: String,
    val path: String,
    val requestHeaders: Map<String, String>,
    val requestBody: String,
    val status: Int,
    val responseBody: String,
    val durationMs: Long,
    val replayOf: Long? = null,
)

/** A deployable or outside address seen in the traffic, with the ports it listens on. */
data class Peer(val name: String, val ports: List<Int>, val container: Boolean = false)

/** Open connections from one peer to another. */
data class Wire(val from: String, val to: String, val connections: Int)

/** One open connection. */
data class Flow(val from: String, val to: String, val localPort: Int, val remotePort: Int)

data class WireEvent(val seq: Long, val kind: String, val call: WireCall? = null)

data class EventPage(val events: List<WireEvent>, val next: Long)

/**
 * [matches] renames flow targets: the sampler looks up each target there and uses the value in its
 * place when one is present.
 */
data class Board(
    val taps: List<Tap>,
    val calls: List<WireCall>,
    val peers: List<Peer>,
    val wires: List<Wire>,
    val flows: List<Flow>,
    val matches: Map<String, String>,
    val next: Long,
)
