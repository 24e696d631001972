package com.altatix.cli.runner

import com.altatix.livewire.LiveWire
import com.altatix.livewire.net.DockerContainers
import com.altatix.livewire.net.NettopConnections
import com.altatix.livewire.net.TrafficSampler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Samples traffic on a 1 s tick and publishes each reading to the board: peers, wires and the
 * per-connection flows.
 *
 * Attribution uses [RunnerDeployables.owners], which maps a connection's owner to the deployable
 * it belongs to.
 *
 * The whole loop is gated on [LiveWire.watchers] > 0: nothing runs when no browser is watching.
 * When `nettop` is not available, the watcher is a no-op.
 */
class TrafficWatcher(
    private val livewire: LiveWire,
    private val deployables: RunnerDeployables,
    internal val sampler: TrafficSampler = TrafficSampler(NettopConnections(), DockerContainers),
    private val available: Boolean = NettopConnections().available,
) {

    /**
     * Starts the background watch loop on [scope] and returns its [Job]; cancelling that job stops
     * sampling. No-op when `nettop` is unavailable. Sampling runs only *while* a browser is
     * watching — `watchers` > 0 — and each new watch session restarts the sampler.
     */
    fun start(scope: CoroutineScope): Job =
        scope.launch {
            // The returned job then completes at once.
            if (!available) return@launch
            // Only the false/true edge matters, so a second browser joining (1 to 2 watchers) does
            // not restart the sampler. collectLatest cancels the running loop as soon as the count
            // drops to 0.
            livewire.watchers
                .map { it > 0 }
                .distinctUntilChanged()
                .collectLatest { watching ->
                    if (!watching) return@collectLatest // quiesce while nobody is watching
                    sampler.restart() // restart the sampler for this watch session
                    while (true) {
                        // Sampling blocks — keep it off the coroutine dispatcher.
                        runInterruptible(Dispatchers.IO) { sample() }
                        // The pause follows each sample, so one tick is the sample's duration plus
                        // 1 s rather than a fixed 1 s rate.
                        delay(EVERY_MS)
                    }
                }
        }

    fun sample() {
        // Owners are re-read on every tick, so deployable changes are picked up on the next
        // sample.
        val reading = sampler.sample(deployables.owners.value, livewire.board())
        livewire.traffic(reading.peers, reading.wires, reading.flows)
    }

    companion object {
        const val EVERY_MS = 1_000L
    }
}
