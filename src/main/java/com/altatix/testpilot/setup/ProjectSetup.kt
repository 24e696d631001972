/*
 * Keeps each project's setup in setup/id.json, with an empty TestSetupResponse when none is saved.
 * The sign-in calls take the target or the saved web address, refusing a blank one with 409. They
 * hand it with the project root to keep or forget, then report whether session(origin) is a file.
 * access builds a run's TestAccess from that session file, the saved token as an Authorization
 * header, and the runner.
 */
package com.altatix.testpilot.setup

import com.altatix.assistant.JsonFiles
import com.altatix.automator.live.CapturedToken
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.*
import com.altatix.testpilot.project.Projects
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiDocs
import java.nio.file.Files
import java.nio.file.Path

/** How each project's app is reached: its origin, API document and runner, a studio sign-in ([session] is where) and a token. */
class ProjectSetup(
    dir: Path,
    private val projects: Projects,
    private val keep: suspend (String, String) -> Unit,
    private val forget: suspend (String, String) -> Unit,
    private val tokens: suspend () -> List<CapturedToken>,
    private val session: (String) -> Path,
    private val docs: ApiDocs,
    private val found: suspend (String) -> Map<String, Any?>,
) {
    private val files = JsonFiles(dir)

    /**
     * projects.get runs first, so an unknown project answers 404 rather than getting an empty
     * setup.
     */
    fun setup(id: String): TestSetupResponse = files.kept("setup/${projects.get(id).id}.json") ?: TestSetupResponse()

    /**
     * The saved token is carried over by copy. Only web, apiDocs and runner change, and web loses
     * its trailing slashes.
     */
    fun save(id: String, request: TestSetupRequest) = saved(id, setup(id).copy(web = request.web.trimEnd('/'), apiDocs = request.apiDocs, runner = request.runner))

    suspend fun keepSignIn(id: String, target: String?) = signIn(id, target).also { keep(projects.get(id).root, it) }.let { checkSignIn(id, it) }

    suspend fun forgetSignIn(id: String, target: String?) = signIn(id, target).also { forget(projects.get(id).root, it) }.let { checkSignIn(id, it) }

    /**
     * signedIn is true only when session(origin) is a regular file.
     */
    fun checkSignIn(id: String, target: String?) = signIn(id, target).let { mapOf("origin" to it, "signedIn" to Files.isRegularFile(session(it))) }

    suspend fun captureToken(id: String, target: String?): TestSetupResponse {
        val origin = signIn(id, target)
        // The newest captured token whose URL starts with the origin. None answers 409.
        val token = tokens().lastOrNull { it.url.startsWith(origin) }
            ?: throw TestPilotException(409, "Sign in to $origin in the studio screen first, so a request carries its token.")
        // The captured header value is stored as the project's token.
        return saved(id, setup(id).copy(token = token.header))
    }

    /**
     * The given origin, else the saved web address.
     */
    suspend fun apiDocs(id: String, origin: String?) = found(origin ?: setup(id).web)

    suspend fun checkApiDocs(id: String, source: String) = mapOf("source" to source, "endpoints" to ApiContract.of(source, docs.read(source)).endpoints)

    suspend fun apiDocument(id: String, target: String?) = docs.read(target ?: setup(id).apiDocs)

    suspend fun contract(id: String): ApiContract = setup(id).apiDocs.let { ApiContract.of(it, docs.read(it)) }

    fun access(id: String, origin: String): TestAccess {
        val setup = setup(id)
        // The session path is passed only when its file exists, and the Authorization header only
        // when a token is saved. Otherwise the headers map is empty.
        return TestAccess(origin, session(origin).takeIf(Files::isRegularFile)?.toString(), listOfNotNull(setup.token?.let { "Authorization" to it }).toMap(), setup.runner)
    }

    private fun saved(id: String, setup: TestSetupResponse) = setup.also { files.write("setup/$id.json", it) }

    private fun signIn(id: String, target: String?) =
        (target ?: setup(id).web).ifBlank { throw TestPilotException(409, "Set the app's address in Set up first.") }
}
