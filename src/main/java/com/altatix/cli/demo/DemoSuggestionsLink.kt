package com.altatix.cli.demo

import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import com.altatix.demo.discover.CandidateScanner
import com.altatix.demo.discover.DemoSuggestions
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Connects the workspace to the demo suggestions.
 *
 * The workspace's files are first narrowed by the [CandidateScanner], and only
 * those candidate files are read and handed on with the saved or new picks.
 */
class DemoSuggestionsLink(
  private val workspace: WorkspaceManager,
  private val suggestions: DemoSuggestions,
  private val scanner: CandidateScanner = CandidateScanner()
) {
  /**
   * The saved suggestions for the workspace root, or null when the workspace
   * has no root.
   */
  suspend fun kept(): DemoSuggestionsResponse? {
    val path = workspace.root ?: return null
    return suggestions.kept(path, candidates())
  }

  /** Saves the picked options and note for the workspace root; does nothing without a root. */
  suspend fun keep(options: List<Map<String, Any?>>, note: String?) {
    val path = workspace.root ?: return
    suggestions.keep(path, candidates(), options, note)
  }

  /**
   * The workspace's file list, narrowed to the scanner's wants() before anything
   * is read, capped at [MAX_FILES]; files larger than [MAX_BYTES] are left out.
   */
  suspend fun candidates(): DemoCandidatesResponse {
    var files = workspace.tree().files.filter { scanner.wants(it) }
    // Taken before truncation so the scanner learns the list was cut; exactly 3000 matches are not
    // reported as capped.
    val capped = files.size > MAX_FILES
    files = files.take(MAX_FILES)

    // A candidate that won't load is skipped, not fatal.
    val loaded = files.mapNotNull { path ->
      try {
        // The limit counts raw bytes before UTF-8 decoding: 400,000 bytes passes, 400,001 is
        // dropped.
        workspace.file(path)
          .takeIf { it.size <= MAX_BYTES }
          ?.let { path to it.toString(Charsets.UTF_8) }
      } catch (e: CancellationException) {
        // Cancellation must be rethrown before the generic catch below, or a cancelled scope would
        // be treated as an unreadable file and the loop would continue.
        throw e
      } catch (_: Exception) {
        null
      }
    }
    return scanner.scan(loaded, capped)
  }

  private companion object {
    const val MAX_FILES = 3000
    const val MAX_BYTES = 400_000
  }
}
