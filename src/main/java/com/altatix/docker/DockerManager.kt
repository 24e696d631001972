/*
 * Runs the docker command to list containers and to follow a container's log; ps prints one JSON
 * object per line. inventory turns a failed or missing command into an unavailable result rather
 * than an error. watch polls inventory and emits only on change. follow reads stdout and stderr at
 * the same time and ends with DockerException when docker exits non-zero.
 */
package com.altatix.docker

import com.altatix.client.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.runInterruptible

/** [inFolder] marks a container that Compose started from the open folder. */
data class DockerContainer(val id: String, val name: String, val image: String, val state: String, val status: String, val ports: String, val inFolder: Boolean)

/** The engine's containers; [available] is false when the docker command cannot answer, with [error] saying why. */
data class DockerInventory(val available: Boolean, val containers: List<DockerContainer>, val composeFiles: List<String>, val error: String?)

data class DockerLine(val at: Long, val text: String, val stream: String)

/** Containers through the `docker` command (or the one in WTFCODE_DOCKER). */
class DockerManager(private val watchMillis: Long = 2_000) {
    private fun docker() = System.getenv("WTFCODE_DOCKER")?.takeIf { it.isNotBlank() } ?: "docker"

    suspend fun inventory(root: Path): DockerInventory {
        // Compose files are found whether or not docker answers, so an unavailable inventory still
        // lists them, in the order of COMPOSE.
        val compose = COMPOSE.filter { Files.isRegularFile(root.resolve(it)) }
        val out = try {
            runInterruptible(Dispatchers.IO) {
                // stderr is merged into stdout, so on a non-zero exit the exception text is
                // docker's own message.
                val process = ProcessBuilder(docker(), "ps", "-a", "--format", "{{json .}}").redirectErrorStream(true).start()
                val text = process.inputStream.readAllBytes().decodeToString()
                if (process.waitFor() != 0) throw DockerException(502, text.trim())
                text
            }
        } catch (e: Exception) {
            // Only I/O failures, such as no docker binary, and a non-zero exit become an
            // unavailable inventory; anything else, cancellation included, propagates.
            if (e !is IOException && e !is DockerException) throw e
            return DockerInventory(false, emptyList(), compose, e.message)
        }
        val folder = root.toAbsolutePath().normalize().toString()
        val containers = out.lines().filter { it.isNotBlank() }.map { Json.mapper.readTree(it) }.map { c ->
            fun field(name: String) = c[name]?.asString().orEmpty()
            // A missing JSON field reads as empty text. inFolder looks for the Compose working-dir
            // label with this folder's absolute normalized path inside the Labels text.
            DockerContainer(field("ID"), field("Names"), field("Image"), field("State"), field("Status"), field("Ports"),
                "com.docker.compose.project.working_dir=$folder" in field("Labels"))
        }
        return DockerInventory(true, containers, compose, null)
    }

    /** The inventory, sent again whenever it changes. */
    fun watch(root: Path): Flow<DockerInventory> = flow {
        // Polls until the collector cancels. distinctUntilChanged compares the data classes by
        // value, so an unchanged inventory is not sent again.
        while (true) {
            emit(inventory(root))
            delay(watchMillis)
        }
    }.distinctUntilChanged()

    /** A container's log from [tail] lines back, then as it grows; the first batch may be empty. */
    fun follow(id: String, tail: Int): Flow<List<DockerLine>> = channelFlow {
        val process = try {
            ProcessBuilder(docker(), "logs", "-f", "--tail=$tail", id).start()
        } catch (e: IOException) {
            throw DockerException(503, "docker could not start: ${e.message}")
        }
        send(emptyList())
        try {
            coroutineScope {
                // Each stream gets its own reader, so neither pipe fills up and stalls the
                // process. Lines go out one per batch, tagged with their stream.
                val readers = listOf(process.errorStream to "stderr", process.inputStream to "stdout").map { (input, stream) ->
                    launch(Dispatchers.IO) { read(input.bufferedReader(), stream) { trySendBlocking(listOf(it)) } }
                }
                val code = runInterruptible(Dispatchers.IO) { process.waitFor() }
                // Joining the readers after the exit makes sure all output, docker's error text
                // included, has been sent before the exit code is judged.
                readers.forEach { it.join() }
                // docker's own words (no such container) have gone out as stderr lines already.
                if (code != 0) throw DockerException(502, "docker logs ended with exit code $code.")
            }
        } finally {
            // This runs on success, failure and cancellation alike, so a collector that stops
            // early also ends the docker process.
            process.destroy()
        }
    }.flowOn(Dispatchers.IO)

    private fun read(reader: java.io.BufferedReader, stream: String, each: (DockerLine) -> Unit) =
        reader.lineSequence().forEach { each(DockerLine(System.currentTimeMillis(), it, stream)) }

    private companion object {
        val COMPOSE = listOf("compose.yaml", "compose.yml", "docker-compose.yml", "docker-compose.yaml")
    }
}
