package com.altatix.cli.demo

import com.altatix.client.response.DemoCandidate
import com.altatix.demo.video.DemoCode
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException

/**
 * Host-backed [DemoCode]: the demo reads its source from the workspace.
 *
 * [endpoints] returns the current endpoint candidates, or an empty list when there is no workspace
 * root. [read] returns one file as UTF-8 text, or null when it cannot be read or is larger than
 * [MAX_BYTES]. Null degrades to no snippet, never a failure.
 */
class DemoCodeLink(
    private val workspace: WorkspaceManager,
    private val suggestions: DemoSuggestionsLink,
) : DemoCode {

    override suspend fun endpoints(): List<DemoCandidate> {
        // Without a root, suggestions are never queried.
        if (workspace.root == null) return emptyList()
        return suggestions.candidates().candidates
    }

    override suspend fun read(path: String): String? {
        // Cancellation must propagate; any other failure means no snippet.
        val bytes = try {
            workspace.file(path)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        } ?: return null
        // The limit applies after the whole file is loaded, so it caps the text handed to the
        // demo, not the read itself.
        if (bytes.size > MAX_BYTES) return null
        // Malformed UTF-8 bytes become replacement characters rather than an error.
        return bytes.toString(Charsets.UTF_8)
    }

    private companion object {
        const val MAX_BYTES = 400_000
    }
}
