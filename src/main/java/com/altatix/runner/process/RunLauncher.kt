/*
 * Turns a saved configuration into a running OS process and later ends that process with
 * everything it spawned. ProcessRunLauncher builds a command line from the launch mode, sets the
 * working directory and adds the configured environment. It then starts the process on the IO
 * dispatcher and wraps it in a RunProcess. RunProcess.stop first asks the whole process tree to
 * end, then force-kills it once the grace period passes.
 */
package com.altatix.runner.process

import com.altatix.client.response.RunConfigurationResponse
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Starts the process of a run configuration whose cwd is already absolute. */
fun interface RunLauncher {
    suspend fun launch(configuration: RunConfigurationResponse, scope: CoroutineScope): RunProcess
}

/** A started run: its process, and the processes that process started in turn. */
class RunProcess(val process: Process) {
    val pid: Long get() = process.pid()

    /** Asks the whole tree to end, and ends it outright if it has not within [graceMillis]. */
    fun stop(graceMillis: Long = 5_000) {
        // The descendants are captured before anything is destroyed, because once the parent ends
        // its children can no longer be reached through it.
        val tree = process.descendants().toList() + process.toHandle()
        tree.forEach { it.destroy() }
        // Only the root's exit is awaited, for up to graceMillis (5,000 ms by default); if it
        // outlives that, every process in the captured tree is force-killed.
        if (!process.waitFor(graceMillis, TimeUnit.MILLISECONDS)) tree.forEach { it.destroyForcibly() }
    }
}

/** Runs the configuration as a plain process of this machine. */
class ProcessRunLauncher : RunLauncher {
    override suspend fun launch(configuration: RunConfigurationResponse, scope: CoroutineScope): RunProcess {
        val definition = configuration.definition
        val launch = definition.launch
        // exec runs the executable with its args directly, with no shell. shell hands /bin/sh -c
        // the command followed by each arg single-quoted, so command "echo" with arg "it's"
        // becomes echo 'it'\''s'. Any other mode throws.
        val command = when (launch.mode) {
            "exec" -> listOfNotNull(launch.executable) + launch.args
            "shell" -> listOf("/bin/sh", "-c", (listOfNotNull(launch.command) + launch.args.map(::quoted)).joinToString(" "))
            else -> throw IllegalArgumentException("A ${launch.mode} run has no process of its own")
        }
        val builder = ProcessBuilder(command).directory(File(definition.cwd))
        // The configured variables are added on top of the environment this process passes on,
        // replacing any inherited value with the same key.
        builder.environment().putAll(definition.env)
        // start() blocks, so it runs on the IO dispatcher, and runInterruptible turns cancellation
        // into a thread interrupt.
        return RunProcess(runInterruptible(Dispatchers.IO) { builder.start() })
    }

    /**
     * Each ' becomes '\'' (close the quote, add an escaped quote, reopen), which is the only
     * character a single-quoted shell string cannot hold.
     */
    private fun quoted(arg: String) = "'" + arg.replace("'", "'\\''") + "'"
}
