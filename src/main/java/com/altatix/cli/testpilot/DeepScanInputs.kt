package com.altatix.cli.testpilot

import com.altatix.client.Json
import com.altatix.client.response.TestProjectResponse
import com.altatix.runner.Runner
import com.altatix.testpilot.agent.webexplore.ExploreInputs
import com.altatix.testpilot.scenario.ApiDocs
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppSource
import com.altatix.testpilot.setup.ProjectSetup
import com.altatix.workspace.WorkspaceManager

import java.util.concurrent.CancellationException

/**
 * The deep scan's read-only inputs behind the [ExploreInputs] interface.
 *
 * Every evidence source is fetched here - declared endpoints from the source,
 * the API document, code search, and the run server's console output over a
 * time window.
 *
 * Every read is best-effort - a failure degrades to "none" (or nothing), so a
 * missing input only leaves that context out.
 */
class DeepScanInputs(
  private val project: TestProjectResponse,
  private val setup: ProjectSetup,
  private val docs: ApiDocs,
  private val source: AppSource,
  private val workspace: WorkspaceManager,
  private val runner: Runner,
) : ExploreInputs {
  /**
   * The API document chosen by the project's setup, as JSON.
   */
  override suspend fun contract(): String? = quietly {
    // The document the setup currently points at.
    val chosen = setup.setup(project.id).apiDocs
    Json.write(docs.read(chosen))
  }

  /**
   * The endpoints the scan reasons from: the source-declared endpoints, combined
   * with the project's contract when one can be read.
   */
  override suspend fun endpoints(): List<ApiEndpoint> {
    val declared = quietly { source.endpoints() } ?: emptyList()
    // A contract that can't be read leaves just the declared endpoints.
    val realized =
      quietly { setup.contract(project.id) }?.with(declared)
    return realized ?: declared
  }

  /**
   * Where a thing lives in the code. Returns `file:line-line symbol kind` lines.
   * Empty when the search fails.
   */
  override suspend fun search(words: String): List<String> =
    quietly {
      // Asks for at most HITS matches. A hit with symbol "foo" and no kind gives "a.kt:3-9 foo".
      // With neither, trimEnd drops the lone space, giving "a.kt:3-9".
      workspace
        .search(words, HITS)
        .hits
        .map { hit ->
          "${hit.file}:${hit.startLine}-${hit.endLine}" +
            listOfNotNull(hit.symbol, hit.kind).joinToString(" ", prefix = " ").trimEnd()
        }
    } ?: emptyList()

  /**
   * The app's own console output from the project's runs whose activity
   * overlapped [[from], [to]], one line per non-blank output line. Best-effort:
   * empty when the output can't be read.
   */
  override suspend fun serverOutput(
    from: Long,
    to: Long,
  ): List<String> =
    quietly {
      // Lines are gathered inside one quietly block, so a failure on any page discards everything
      // gathered and yields an empty list.
      val out = mutableListOf<String>()
      // A run counts when it belongs to the project and was active inside the window.
      runner.runs.value
        .filter { run ->
          run.root == project.root &&
            (run.endedAt ?: Long.MAX_VALUE) >= from && run.startedAt <= to
        }.forEach { run ->
          // Page through the run's output.
          var after = 0L
          // The cursor must move forward each turn. A page whose next cursor doesn't pass the
          // previous one ends the loop instead of repeating it.
          while (true) {
            val page = runner.output(run.id, fromOffset = after)
            out +=
              page.events
                .filter { it.at in from..to && it.text.isNotEmpty() }
                .flatMap { event ->
                  event.text.lineSequence().filter { it.isNotBlank() }.map { line ->
                    val route = if (event.stream == "stderr") "${run.name} stderr" else run.name
                    "[$route] $line"
                  }
                }
            // Exhausted: no fresh cursor, or everything readable was read. Also
            // stop once a page runs past the window's end.
            if (page.next <= after || page.next >= page.end) break
            // A page whose last event is later than the window's end stops the paging; its events
            // past the window were already filtered out above.
            if (page.events.lastOrNull()?.let { it.at > to } == true) break
            after = page.next
          }
        }
      out
    } ?: emptyList()

  /**
   * Any Exception becomes null; Errors are not caught and still propagate.
   */
  private suspend fun <T> quietly(read: suspend () -> T): T? =
    try {
      read()
    } catch (e: CancellationException) {
      // Cancellation must propagate rather than be swallowed as a failed read.
      throw e
    } catch (_: Exception) {
      null
    }

  private companion object {
    const val HITS = 12
  }
}
