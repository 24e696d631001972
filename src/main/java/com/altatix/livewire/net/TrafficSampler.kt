/*
 * Builds one snapshot of who talks to whom. It collects each run's pid and its descendants, reads
 * their sockets, and maps every listening port to its owner's name. Container-published ports and
 * tap ports are added only where no process already listens. Outgoing sockets become flows, aimed
 * at the owner of a loopback port or else at host:port, and flows between the same pair become
 * wires. Container ports are cached across samples until restart clears them.
 */
package com.altatix.livewire.net

import com.altatix.livewire.model.Board
import com.altatix.livewire.model.Flow
import com.altatix.livewire.model.Peer
import com.altatix.livewire.model.Wire

/** Who talks to whom among the deployables, containers and taps, from one look at the sockets. */
class TrafficSampler(private val nettop: NettopConnections, private val docker: DockerContainers) {
    data class Sample(val peers: List<Peer>, val wires: List<Wire>, val flows: List<Flow>)

    private var containers: Map<Int, String>? = null

    /** A new watch reads the containers afresh. */
    fun restart() {
        containers = null
    }

    /** [owners] names the deployable of each run's pid; the processes it started count as its own. */
    fun sample(owners: Map<Long, String>, board: Board): Sample {
        val names = HashMap<Long, String>()
        owners.forEach { (pid, name) ->
            names[pid] = name
            // A descendant already claimed by an earlier owner is reassigned to the later owner in
            // the map's order.
            ProcessHandle.of(pid).ifPresent { p -> p.descendants().forEach { names[it.pid()] = name } }
        }
        val sockets = if (nettop.available) nettop.read(names.keys) else ProcConnections.read(names.keys)
        // getValue cannot miss, because both readers only return sockets of pids in names; when
        // two pids listen on one port, the later one's name wins.
        val listening = sockets.filter { it.listening }.associate { it.localPort to names.getValue(it.pid) }.toMutableMap()
        // The first sample after construction or restart asks Docker. A failure caches an empty
        // map, so Docker is not asked again until restart.
        val boxes = containers ?: runCatching { docker.ports() }.getOrDefault(emptyMap()).also { containers = it }
        boxes.forEach { (port, name) -> listening.putIfAbsent(port, name) }
        board.taps.forEach { listening.putIfAbsent(it.port, it.name) }
        // A socket whose local port is one its own deployable listens on is an accepted
        // connection, so only outgoing sockets become flows.
        val flows = sockets.filter { !it.listening && listening[it.localPort] != names[it.pid] }.map { s ->
            val to = listening[s.remotePort]?.takeIf { LOOPBACK.any { s.remoteHost.startsWith(it) } } ?: "${s.remoteHost}:${s.remotePort}"
            Flow(names.getValue(s.pid), board.matches[to] ?: to, s.localPort, s.remotePort)
        }
        // The peers are every listener with its ports, every named deployable that listens on
        // nothing, and every flow target that is not a listener, such as an outside address.
        val peers = (listening.entries.groupBy({ it.value }, { it.key }) + names.values.associateWith { emptyList<Int>() }.filterKeys { it !in listening.values })
            .map { (name, ports) -> Peer(name, ports.sorted(), name in boxes.values) } +
            flows.map { it.to }.filter { it !in listening.values }.distinct().map { Peer(it, emptyList()) }
        // connections counts the sockets that share the same from and to pair.
        val wires = flows.groupBy { it.from to it.to }.map { (edge, f) -> Wire(edge.first, edge.second, f.size) }
        return Sample(peers.sortedBy { it.name }, wires, flows)
    }

    companion object {
        /**
         * These are matched as prefixes of the remote host, and the IPv6 form matches how
         * ProcConnections prints the loopback address.
         */
        private val LOOPBACK = listOf("127.", "0:0:0:0:0:0:0:1", "0.0.0.0")

        /** Whether this machine lets sockets be read at all: /proc on Linux, nettop on macOS. */
        val available: Boolean get() = ProcConnections.available || NettopConnections().available
    }
}
