package com.altatix.cli.controller.review

import com.altatix.cli.controller.app.StaticController
import com.altatix.client.request.PresentationRequest
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationExport
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.presentation.ChangePresentation
import com.altatix.http.bytes
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.presentation.PresentationPage
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * `GET /api/codereview/presentation`, `…/presentation/page`, and
 * `POST /api/codereview/presentation/export`.
 *
 * Wraps the [ChangePresentation] bundle of a change in the web UI's viewer page
 * and, on export, writes that page to a file server-side, named after the
 * repository and both refs.
 */
internal class PresentationController(
  private val presentation: ChangePresentation,
  private val pages: PageFolder,
  private val notifier: Notifier = Notifier.NONE,
  private val viewer: suspend () -> String? = { StaticController().find(VIEWER)?.decodeToString() },
) {
  fun register(routes: Route) {
    // GET /api/codereview/presentation — the presentation bundle as JSON.
    routes.get("/api/codereview/presentation") {
      call.json(presentation.presentation(base = call.query("base"), head = call.query("head")))
    }

    // GET /api/codereview/presentation/page — the bundle rendered into the
    // viewer page, served as HTML.
    routes.get("/api/codereview/presentation/page") {
      val bundle = presentation.presentation(base = call.query("base"), head = call.query("head"))
      // The charset matches the UTF-8 encoding done in page.
      call.bytes(200, "text/html; charset=utf-8", page(bundle))
    }

    // POST /api/codereview/presentation/export — render and write the page to
    // disk, and report where it landed.
    routes.post("/api/codereview/presentation/export") {
      val request = call.body(PresentationRequest::class.java, 4_000)
      val task = notifier.begin(Work(kind = "presentation", title = "Change page", link = Link.review()))
      val export = try {
        // The task is marked done only after the file is written and the counts are taken.
        export(request.base, request.head).also { task.done("") }
      } catch (cause: CancellationException) {
        task.cancelled()
        throw cause
      } catch (cause: InterruptedException) {
        task.cancelled()
        throw cause
      } catch (cause: Throwable) {
        task.failed(FailureReason.of(cause))
        throw cause
      }
      call.json(export)
    }
  }

  private suspend fun export(base: String?, head: String?): PresentationExport {
    val bundle = presentation.presentation(base = base, head = head)
    val html = page(bundle)
    // Blocking filesystem work, kept off the request's dispatcher.
    val file = runInterruptible(Dispatchers.IO) { pages.write(name(bundle), html) }
    // Files whose diff is null count as hidden, e.g. 5 files with 3 diffs gives 3 shown and 2
    // hidden.
    val shown = bundle.files.filter { it.diff != null }
    val shownFiles = shown.size
    val hiddenFiles = bundle.files.size - shownFiles
    // Each shown file adds the non-empty lines of both sides, e.g. base "a\n\nb" (2) plus head
    // "a\nc\n" (2) gives 4.
    val highlightedLines = shown.sumOf { f ->
      lines(f.diff?.base) + lines(f.diff?.head)
    }
    // The size is the page's UTF-8 byte count, not its character count.
    return PresentationExport(file.toString(), html.size.toLong(), shownFiles, hiddenFiles, highlightedLines)
  }

  /** Renders [bundle] into the viewer page, as UTF-8 bytes. */
  private suspend fun page(bundle: PresentationBundle): ByteArray {
    // The page is built on the web UI's viewer; without a usable one there is
    // nothing to render into.
    val viewer = viewer()
      ?.takeIf(PresentationPage::fits)
      ?: throw CodeReviewException("VIEWER_MISSING", "The page's viewer is not built. Run: pnpm --dir deployable/web-ui build", 500)
    return PresentationPage.render(viewer, bundle).encodeToByteArray()
  }

  /** `wtfcode-<repo>-<base>-<head>`, each ref as its sha's first eight chars, or its label without a sha. */
  private fun name(b: PresentationBundle): String = listOf(
    "wtfcode",
    b.repository,
    shortRef(b.base.sha, b.base.label),
    shortRef(b.head.sha, b.head.label),
  ).joinToString("-")

  // A sha wins over the label, e.g. "0123456789ab" becomes "01234567", and a shorter sha is kept
  // whole. With both null, joinToString writes "null".
  private fun shortRef(sha: String?, label: String?): String? = sha?.take(SHORT_SHA) ?: label

  /** Counts the non-empty newline-separated lines of [text]. */
  private fun lines(text: String?): Int = text?.split('\n')?.count { it.isNotEmpty() } ?: 0

  private companion object {
    // The web UI's static file the page is built on.
    const val VIEWER = "present.html"

    // Characters of a sha kept in a page's file name.
    const val SHORT_SHA = 8
  }
}
