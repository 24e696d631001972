/*
 * Turns workspace discovery results into scenario inputs: endpoints, pages and origins each make
 * their own candidates() call, keep entries by kind string and map them to scenario types. read
 * returns a workspace file's bytes as UTF-8 text.
 */
package com.altatix.cli.demo

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.AppSource
import com.altatix.workspace.WorkspaceManager

import java.util.concurrent.CancellationException

internal class WorkspaceAppSource(
    private val workspace: WorkspaceManager,
    private val discovery: DemoSuggestionsLink,
) : AppSource {

    /**
     * Null when the workspace reports no root.
     */
    val root: String? get() = workspace.root?.toString()

    override suspend fun endpoints(): List<ApiEndpoint> =
        discovery.candidates().candidates
            .filter { it.kind == ENDPOINT }
            .map {
                ApiEndpoint(
                    method = it.method?.uppercase() ?: "GET",
                    path = it.path, file = it.file, line = it.line, framework = it.framework,
                )
            }

    suspend fun pages(): List<AppPage> =
        discovery.candidates().candidates
            .filter { it.kind == PAGE }
            .map { AppPage(route = it.path, file = it.file, line = it.line, framework = it.framework) }

    suspend fun origins(): List<String> =
        discovery.candidates().origins.map { it.url.trimEnd('/') }

    // Files larger than MAX_BYTES or unreadable ones yield null; cancellation still propagates.
    suspend fun read(file: String): String? = try {
        val bytes = workspace.file(file)
        // A file of exactly MAX_BYTES is still read.
        if (bytes.size <= MAX_BYTES) bytes.toString(Charsets.UTF_8) else null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }

    private companion object {
        const val ENDPOINT = "endpoint"
        const val PAGE = "page"
        const val MAX_BYTES = 400_000
    }
}
