/*
 * Rewrites a run configuration just before launch so that an API deployable whose loopback port is
 * currently free is started on a fresh port chosen by the OS. `launcher` wraps another launcher so
 * each launch goes through `prepare`. `prepare` keeps per-configuration state in two maps: the
 * last move it made, which `moved` reads back, and fallback ports recorded through `learn`. Each
 * call to `prepare` first clears that configuration's previous move, so a launch left unchanged
 * never reports a stale move.
 */
package com.altatix.cli.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.livewire.front.Launch
import com.altatix.livewire.front.PortMove
import com.altatix.livewire.model.Role
import com.altatix.livewire.read.RoleReader
import com.altatix.runner.process.RunLauncher
import com.altatix.runner.process.RunProcess
import com.altatix.tracer.adapter.ListeningPorts
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * `canSee` defaults to checking that `ListeningPorts.LSOF` is executable. When it returns false,
 * `prepare` returns every configuration untouched.
 */
class FrontDoors(
    private val canSee: () -> Boolean = { Files.isExecutable(ListeningPorts.LSOF) },
    // The role given to the deployable on the live wire, by configuration id.
    private val edited: (String) -> String? = { null },
) {
    // Holds the move made by the latest `prepare` for each configuration id. An entry exists only
    // while that launch was actually rewritten.
    private val moves = ConcurrentHashMap<String, Move>()
    // Holds ports recorded by `learn`. They are used only when neither `appUrl` nor the launch
    // words name a loopback port.
    private val learned = ConcurrentHashMap<String, Int>()

    data class Move(
        val from: Int,
        val to: Int,
    )

    fun launcher(delegate: RunLauncher): RunLauncher =
        object : RunLauncher {
            override suspend fun launch(
                configuration: RunConfigurationResponse,
                scope: CoroutineScope,
            ): RunProcess = delegate.launch(prepare(configuration), scope)
        }

    fun moved(configurationId: String): Move? = moves[configurationId]

    fun learn(
        configurationId: String,
        port: Int,
    ) {
        learned[configurationId] = port
    }

    fun learned(configurationId: String): Int? = learned[configurationId]

    fun prepare(configuration: RunConfigurationResponse): RunConfigurationResponse {
        // This is cleared before any early return, so after an unchanged launch `moved(id)` is
        // null.
        moves.remove(configuration.id)
        val definition = configuration.definition
        if (definition.env["LIVE_WIRE"].equals("off", ignoreCase = true) || !canSee()) {
            return configuration
        }
        if (definition.launch.mode != "exec" && definition.launch.mode != "shell") {
            return configuration
        }

        // In exec mode the executable, if present, comes first, followed by the args. In shell
        // mode only the command is scanned.
        val words =
            if (definition.launch.mode == "exec") {
                listOfNotNull(definition.launch.executable) + definition.launch.args
            } else {
                listOfNotNull(definition.launch.command)
            }
        val declared = definition.appUrl?.loopbackPort() ?: RunnerDeployables.addressIn(words)?.loopbackPort()
        // The port declared in the configuration wins over a learned one. With neither, nothing is
        // moved.
        val from = declared ?: learned[configuration.id] ?: return configuration
        val platform = RunnerDeployables.platformOf(words, definition.appUrl, definition.toolchain)
        // An edited role overrides the configuration's role. Only when `Role.of` gives null is the
        // role guessed from the platform and text.
        val role =
            Role.of(edited(configuration.id) ?: definition.role) ?: RoleReader.guess(
                platform,
                definition.name + " " + words.joinToString(" "),
                emptyList(),
                "http://localhost:$from",
                false,
            )
        // The port must be bindable on both IPv4 and IPv6 loopback. Otherwise the launch is
        // returned as it is.
        if (role != Role.API || !free(from)) {
            return configuration
        }

        // Binding port 0 makes the OS pick an unused port. The socket is closed at once so the app
        // can bind that port itself.
        val to = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val moved =
            PortMove.DEFAULT.move(
                Launch(definition.launch.args, definition.launch.command, definition.env),
                from,
                to,
            )
        // A port written in the app's own code stays where it is, and the tap would take it first:
        // only a launch whose args, command or env held the port is moved.
        val sameEnv = definition.env.all { (k, v) -> moved.env[k] == v }
        if (moved.args == definition.launch.args && moved.command == definition.launch.command && sameEnv) {
            return configuration
        }
        // Recorded only when the rewrite changed something. Example: `Move(8080, 54321)`.
        moves[configuration.id] = Move(from, to)
        return configuration.copy(
            definition =
                definition.copy(
                    launch =
                        definition.launch.copy(
                            args = moved.args,
                            command = moved.command,
                        ),
                    env = moved.env,
                ),
        )
    }

    private fun String.loopbackPort(): Int? =
        runCatching {
            val uri = URI(trim())
            val host = uri.host?.lowercase()
            if (host !in setOf("localhost", "127.0.0.1", "0.0.0.0", "[::1]", "::1")) {
                null
            } else {
                uri.port.takeIf { it > 0 } ?: if (uri.scheme == "https") 443 else 80
            }
        }.getOrNull()

    // Each host counts as free if the bind succeeds, or if it fails with a message lacking "in
    // use". So an unavailable IPv6 stack still counts as free.
    private fun free(port: Int): Boolean =
        listOf("127.0.0.1", "::1").all { host ->
            try {
                ServerSocket().use {
                    it.reuseAddress = false
                    it.bind(java.net.InetSocketAddress(host, port))
                }
                true
            } catch (e: IOException) {
                // Only an "in use" failure counts as the port being taken.
                e.message?.contains("in use", ignoreCase = true) != true
            }
        }
}
