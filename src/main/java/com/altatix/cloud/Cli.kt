/*
 * Runs the AWS CLI and kubectl as child processes. run starts one, reads stdout while a thread
 * drains stderr, waits up to the timeout, and turns failures into CloudException: 503 when it
 * cannot start, 504 on timeout, 502 on a non-zero exit. aws builds an AWS command line and parses
 * its JSON.
 */
package com.altatix.cloud

import com.altatix.client.Json
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** The cloud and cluster CLIs, each taken from its setting so another install (or a stand-in) can answer. */
internal object Cli {
    /**
     * A blank WTFCODE_AWS counts as unset, leaving plain aws to be found on the PATH; kubectl
     * reads WTFCODE_KUBECTL the same way.
     */
    fun aws(): String = System.getenv("WTFCODE_AWS")?.takeIf { it.isNotBlank() } ?: "aws"
    fun kubectl(): String = System.getenv("WTFCODE_KUBECTL")?.takeIf { it.isNotBlank() } ?: "kubectl"

    /** Runs [command] and answers its standard output; a failure is told with the tool's own words. */
    suspend fun run(command: List<String>, env: Map<String, String> = emptyMap(), timeoutSeconds: Long = 60): String =
        runInterruptible(Dispatchers.IO) {
            val process = try {
                start(command, env)
            } catch (e: IOException) {
                throw CloudException(503, "${command.first()} could not start: ${e.message}")
            }
            // Stderr is drained beside stdout so a chatty tool cannot block on a full pipe.
            var errors = ""
            val err = Thread.ofPlatform().start { errors = process.errorStream.readAllBytes().decodeToString() }
            val out = process.inputStream.readAllBytes().decodeToString()
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw CloudException(504, "${command.first()} took longer than $timeoutSeconds s.")
            }
            // Joining the drain thread makes its write to errors visible before errors is read
            // below.
            err.join()
            if (process.exitValue() != 0) {
                // Stderr wins over stdout as the message; with both blank, an exit of 255 gives
                // "aws failed (255)."
                throw CloudException(502, errors.ifBlank { out }.trim().ifBlank { "${command.first()} failed (${process.exitValue()})." })
            }
            out
        }

    fun start(command: List<String>, env: Map<String, String> = emptyMap()): Process =
        ProcessBuilder(command).also { it.environment().putAll(env) }.start()

    /** One AWS CLI call as JSON, with the profile and region when given; calls that answer in words give {}. */
    suspend fun aws(profile: String?, region: String?, vararg args: String): JsonNode {
        // The order is tool, args, --output json, then --profile and --region, each left off when
        // blank.
        val command = listOf(aws()) + args + listOf("--output", "json") +
            (profile?.takeIf { it.isNotBlank() }?.let { listOf("--profile", it) } ?: emptyList()) +
            (region?.takeIf { it.isNotBlank() }?.let { listOf("--region", it) } ?: emptyList())
        val out = run(command)
        // Only output starting with { is parsed; anything else, such as the text sso login prints,
        // becomes an empty object.
        return if (out.trimStart().startsWith("{")) Json.mapper.readTree(out) else Json.mapper.createObjectNode()
    }
}
