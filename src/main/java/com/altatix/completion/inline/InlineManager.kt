/*
 * Drives a Copilot language server through CopilotServer to offer inline suggestions. install,
 * start, sign-in and sign-out each return status, which reports whether a command is found,
 * whether the process runs, who is signed in and any pending device code. The calls must come in
 * order: a command must exist before start, the server must run before sign-in, and a user must be
 * signed in before suggest. learn updates the signed-in user from each server status answer.
 * versions numbers the text sent per document, so the server sees an open and then changes.
 */
package com.altatix.completion.inline

import com.altatix.client.Json
import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineStatus
import com.altatix.client.response.InlineSuggestResponse
import com.altatix.client.response.InlineSuggestion
import com.altatix.completion.CompletionException
import com.altatix.completion.inline.copilot.CopilotServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inline suggestions from the Copilot language server. Its command is the one the preferences
 * name under `inline.command`, else the one [install] put under [dir], else `copilot-language-server`
 * on PATH.
 */
class InlineManager(
    private val server: CopilotServer,
    private val preferences: Path,
    private val dir: Path,
    private val root: () -> Path?,
) {
    /**
     * Set only by learn; null means not signed in.
     */
    @Volatile private var user: String? = null
    /**
     * The device user code and its verification page, kept from signIn until sign-in is confirmed.
     */
    @Volatile private var code: Pair<String, String>? = null
    /**
     * The last version sent per document URI; the first suggestion for a URI gets version 1.
     */
    private val versions = ConcurrentHashMap<String, Int>()

    fun status() = InlineStatus(command() != null, server.running, user != null, user, command(), code?.first, code?.second)

    /** Installs the server from npm into [dir] unless one is there. */
    suspend fun install(): InlineStatus {
        // Nothing is installed when a command is already found, whether from preferences, dir or
        // PATH.
        if (command() != null) return status()
        val npm = onPath("npm") ?: throw CompletionException(422, "npm is needed to install the Copilot language server.")
        val (exit, output) = withContext(Dispatchers.IO) {
            Files.createDirectories(dir)
            // stderr is merged into stdout, so the error message below can quote npm's own
            // messages.
            val process = ProcessBuilder(npm, "install", "--prefix", dir.toString(), PACKAGE).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().decodeToString()
            (if (process.waitFor(10, TimeUnit.MINUTES)) process.exitValue() else -1) to output
        }
        // The install counts only when npm succeeds and the server binary is then found; otherwise
        // the last 400 characters of output are reported.
        if (exit != 0 || command() == null) throw CompletionException(502, "npm could not install $PACKAGE: ${output.takeLast(400)}")
        return status()
    }

    suspend fun start(): InlineStatus {
        val command = command() ?: throw CompletionException(409, "The Copilot language server is not installed.")
        server.start(listOf(command, "--stdio"), root()?.toString())
        // The status answer tells whether a user is already signed in.
        learn(server.request("checkStatus", emptyMap<String, Any>()))
        return status()
    }

    /** Begins the device sign-in: the status carries the code to enter at the verification page. */
    suspend fun signIn(): InlineStatus {
        val answer = running().request("signInInitiate", emptyMap<String, Any>())
        // Only a device-flow answer carries a code. Any other status, such as already signed in,
        // leaves the pending code as it was.
        if (answer["status"]?.asString() == "PromptUserDeviceFlow") code = answer["userCode"].asString() to answer["verificationUri"].asString()
        learn(answer)
        return status()
    }

    suspend fun finishSignIn(): InlineStatus {
        val userCode = code?.first ?: throw CompletionException(409, "Sign-in was not begun.")
        learn(running().request("signInConfirm", mapOf("userCode" to userCode)))
        // The code is cleared only once the confirmation signs a user in, so a failed confirmation
        // can be retried.
        if (user != null) code = null
        return status()
    }

    suspend fun signOut(): InlineStatus {
        learn(running().request("signOut", emptyMap<String, Any>()))
        return status()
    }

    suspend fun suggest(request: InlineSuggestRequest): InlineSuggestResponse {
        val server = running()
        if (user == null) throw CompletionException(401, "Sign in to Copilot first.")
        // The file path is resolved against the project root when one is open.
        val uri = "file://" + (root()?.resolve(request.file) ?: Path.of(request.file))
        // The server reads the document it was told of, so it hears of each text first.
        val version = versions.merge(uri, 1, Int::plus)!!
        // Without a language, the file extension is sent instead: "a.kt" gives "kt".
        val document = mapOf("uri" to uri, "languageId" to (request.language ?: request.file.substringAfterLast('.')), "version" to version, "text" to request.text)
        if (version == 1) server.notify("textDocument/didOpen", mapOf("textDocument" to document))
        else server.notify("textDocument/didChange", mapOf("textDocument" to mapOf("uri" to uri, "version" to version), "contentChanges" to listOf(mapOf("text" to request.text))))
        // The server's lines are 0-based and the request's are 1-based, hence the -1 here and the
        // +1 on each suggestion's start line.
        val position = mapOf("line" to request.line - 1, "character" to request.character)
        val answer = server.request("getCompletions", mapOf("doc" to mapOf("uri" to uri, "version" to version, "position" to position, "insertSpaces" to true, "tabSize" to 4, "relativePath" to request.file)))
        return InlineSuggestResponse((answer["completions"]?.toList() ?: emptyList()).map {
            val range = it["range"]
            // Each suggestion keeps its start line and character and only the end's character.
            InlineSuggestion(it["uuid"].asString(), it["text"].asString(), range["start"]["line"].asInt() + 1, range["start"]["character"].asInt(), range["end"]["character"].asInt())
        })
    }

    /** Tells the server which suggestion was taken and which were passed over. */
    suspend fun outcome(request: InlineOutcomeRequest) {
        val server = running()
        // Every shown suggestion, plus the one acted on, counts as rejected unless it is the
        // accepted one. With shown [a, b], id a and accepted, a is accepted and [b] rejected; when
        // not accepted, both are rejected.
        val rejected = (request.shown + request.id).distinct().filterNot { request.accepted && it == request.id }
        if (request.accepted) server.request("notifyAccepted", mapOf("uuid" to request.id))
        if (rejected.isNotEmpty()) server.request("notifyRejected", mapOf("uuids" to rejected))
    }

    private fun learn(answer: tools.jackson.databind.JsonNode) {
        // Any status outside SIGNED_IN clears the user, so a signed-out answer signs out locally
        // too.
        user = answer["user"]?.takeIf { answer["status"]?.asString() in SIGNED_IN }?.asString()
    }

    private fun running(): CopilotServer = server.takeIf { it.running } ?: throw CompletionException(409, "Start the Copilot language server first.")

    private fun command(): String? {
        val named = runCatching { Json.mapper.readTree(preferences.toFile())["inline"]?.get("command")?.asString() }.getOrNull()
        // A named command that is not executable yields null; dir and PATH are not tried then.
        if (!named.isNullOrBlank()) return named.takeIf { Files.isExecutable(Path.of(it)) }
        return dir.resolve("node_modules/.bin/copilot-language-server").takeIf { Files.isExecutable(it) }?.toString() ?: onPath("copilot-language-server")
    }

    /**
     * Returns the first PATH entry holding an executable of that name, using the platform's path
     * separator.
     */
    private fun onPath(name: String) = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
        .map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }?.toString()

    private companion object {
        const val PACKAGE = "@github/copilot-language-server"
        val SIGNED_IN = setOf("OK", "AlreadySignedIn", "MaybeOk")
    }
}
