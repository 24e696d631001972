package com.altatix.cli.controller.insight

import com.altatix.client.request.AuthorChatRequest
import com.altatix.client.request.AuthorInsightsRequest
import com.altatix.client.request.AuthorReviewRequest
import com.altatix.client.request.DashboardBranchRequest
import com.altatix.client.request.GitHubAccountRequest
import com.altatix.dashboard.DashboardException
import com.altatix.dashboard.DashboardManager
import com.altatix.dashboard.DashboardRange
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * The dashboard's HTTP routes: the codebase cards, the author cards, the team views, the branch choice,
 * the GitHub account link, and the AI review and chat turns.
 */
class DashboardController(private val dashboard: DashboardManager) {

  fun register(routes: Route) {
    routes.get("/api/dashboard/codebase/{card}") {
      val window = DashboardRange.of(call.query("range"))
      val card = call.parameters["card"].orEmpty()
      // When `limit` is absent or not an Int, hot-spots and contributors call the manager's
      // overload without a limit. An unrecognised card name gives a 404 that lists CARDS.
      val data = when (card) {
        "pulse" -> dashboard.pulse(window)
        "hot-spots" -> call.number("limit")?.let { dashboard.hotSpots(window, it) } ?: dashboard.hotSpots(window)
        "areas" -> dashboard.areas(window)
        "ownership" -> dashboard.ownership(window)
        "tests" -> dashboard.tests(window)
        "contributors" -> call.number("limit")?.let { dashboard.contributors(window, it) } ?: dashboard.contributors(window)
        "rhythm" -> dashboard.rhythm(window)
        "quadrant" -> dashboard.quadrant(window)
        "coupling" -> dashboard.coupling(window, call.number("page") ?: 0)
        "treemap" -> dashboard.treemap(window)
        "age" -> dashboard.age(window)
        "risk" -> dashboard.risk(window)
        "work-mix" -> dashboard.workMix(window)
        "commit-sizes" -> dashboard.commitSizes(window)
        else -> throw DashboardException(
          "DASHBOARD_UNKNOWN_CARD",
          "No such card: $card. The cards are ${CARDS.joinToString(", ")}.",
          404,
        )
      }
      call.json(data)
    }

    // The people in this range, filtered by `q` and capped at `limit` (50 by default).
    routes.get("/api/dashboard/authors") {
      val window = DashboardRange.of(call.query("range"))
      call.json(dashboard.authors(window, call.query("q"), call.number("limit") ?: 50))
    }

    routes.get("/api/dashboard/authors/{card}") {
      val window = DashboardRange.of(call.query("range"))
      // A blank `author` is passed on as null rather than as an empty string.
      val author = call.query("author").ifBlank { null }
      val card = call.parameters["card"].orEmpty()
      val data = when (card) {
        "summary" -> dashboard.authorSummary(window, author)
        "collaborators" -> dashboard.authorCollaborators(window, author, call.number("limit") ?: 8)
        "commits" -> dashboard.authorCommits(
          range = window,
          author = author,
          limit = call.number("limit") ?: 20,
          page = call.number("page") ?: 0,
          area = call.query("area").ifBlank { null },
          file = call.query("file").ifBlank { null },
          kind = call.query("kind").ifBlank { null },
        )
        "work" -> dashboard.authorWork(window, author)
        "scores" -> dashboard.authorScores(window, author)
        "insights" -> dashboard.authorInsights(window, author)
        "rhythm" -> dashboard.authorRhythm(window, author)
        "impact" -> dashboard.authorImpact(window, author, call.number("limit") ?: 15)
        "footprint" -> dashboard.authorFootprint(window, author)
        "rework" -> dashboard.authorRework(window, author, call.number("limit") ?: 10)
        "review" -> dashboard.authorReview(window, author)
        "compare" -> dashboard.compareAuthors(window, author, call.query("with"))
        else -> throw DashboardException(
          "DASHBOARD_UNKNOWN_CARD",
          "No such card: $card. The cards are ${AUTHOR_CARDS.joinToString(", ")}.",
          404,
        )
      }
      call.json(data)
    }

    // The team view for the people named by the repeatable `person` parameter.
    routes.get("/api/dashboard/team") {
      val window = DashboardRange.of(call.query("range"))
      // `getAll` gives null when no `person` is sent, so an absent parameter reaches the manager
      // as an empty list.
      val people = call.request.queryParameters.getAll("person").orEmpty()
      call.json(dashboard.team(window, people))
    }

    routes.get("/api/dashboard/team/scores") {
      val window = DashboardRange.of(call.query("range"))
      val people = call.request.queryParameters.getAll("person").orEmpty()
      call.json(dashboard.teamScores(window, people))
    }

    // One commit's changes, looked up by `sha` and capped at `limit` (200 by default).
    routes.get("/api/dashboard/commit") {
      val window = DashboardRange.of(call.query("range"))
      call.json(dashboard.commit(window, call.query("sha"), call.number("limit") ?: 200))
    }

    // The branches the dashboard can be read from, and choosing one of them.
    routes.get("/api/dashboard/branches") { call.json(dashboard.branches()) }
    routes.put("/api/dashboard/branch") {
      val name = call.body(DashboardBranchRequest::class.java, BODY_LIMIT).name
      call.json(dashboard.chooseBranch(name))
    }

    // Writes the AI insights about an author; the body, carrying the prompt, is optional.
    routes.post("/api/dashboard/authors/insights") {
      val window = DashboardRange.of(call.query("range"))
      // The body is read only when one is announced. A request with no Content-Length, a zero one,
      // or an unparsable one, and no Transfer-Encoding, gets a null prompt.
      val asked = if (call.hasBody()) call.body(AuthorInsightsRequest::class.java, BODY_LIMIT) else null
      call.json(dashboard.writeAuthorInsights(window, call.query("author").ifBlank { null }, asked?.prompt))
    }

    // Writes the author review; without a body the request's defaults are used.
    routes.post("/api/dashboard/authors/review") {
      val window = DashboardRange.of(call.query("range"))
      // Without a body, the defaults of a fresh `AuthorReviewRequest` supply `prompt` and `fresh`.
      val asked = if (call.hasBody()) call.body(AuthorReviewRequest::class.java, BODY_LIMIT) else AuthorReviewRequest()
      call.json(dashboard.writeAuthorReview(window, call.query("author").ifBlank { null }, asked.prompt, asked.fresh))
    }

    // Starts the author review as a turn and streams its events as they arrive.
    routes.post("/api/dashboard/authors/review/stream") {
      val window = DashboardRange.of(call.query("range"))
      val asked = if (call.hasBody()) call.body(AuthorReviewRequest::class.java, BODY_LIMIT) else AuthorReviewRequest()
      val turnId = dashboard.startAuthorReview(
        range = window,
        author = call.query("author").ifBlank { null },
        prompt = asked.prompt,
        fresh = asked.fresh,
      )
      // A new turn is streamed from sequence 0, so the caller receives every event it has
      // produced.
      call.follow(turnId, after = 0)
    }

    // Starts a question about an author as a turn and streams its events as they arrive.
    routes.post("/api/dashboard/authors/chat/stream") {
      val window = DashboardRange.of(call.query("range"))
      // Unlike the review routes, chat always reads a body, since the question comes from it.
      val asked = call.body(AuthorChatRequest::class.java, BODY_LIMIT)
      val turnId = dashboard.startAskAuthor(
        range = window,
        author = call.query("author").ifBlank { null },
        question = asked.question,
        history = asked.history,
        about = asked.about,
      )
      // As with the review stream, following starts at 0 for the turn just created.
      call.follow(turnId, after = 0)
    }

    // Follows a turn already running, resuming after `after` or, failing that, the SSE `Last-Event-ID` header.
    routes.get("/api/dashboard/authors/turn") {
      // A non-blank `after` query value wins over the `Last-Event-ID` header. The header is what a
      // browser's EventSource sends back on reconnect: the id of the last event it received.
      val raw = call.query("after").ifBlank { null } ?: call.request.headers["Last-Event-ID"]
      // A missing or non-numeric value falls back to 0, so the turn is followed from its start
      // rather than rejected.
      val after = raw?.toLongOrNull() ?: 0L
      call.follow(turnId = call.query("turn"), after = after)
    }

    // Answers a question about an author in one response.
    routes.post("/api/dashboard/authors/chat") {
      val window = DashboardRange.of(call.query("range"))
      val asked = call.body(AuthorChatRequest::class.java, BODY_LIMIT)
      call.json(
        dashboard.askAuthor(
          range = window,
          author = call.query("author").ifBlank { null },
          question = asked.question,
          history = asked.history,
          about = asked.about,
        ),
      )
    }

    // An author's avatar; 204 with nothing cached when there is none.
    routes.get("/api/dashboard/avatar") {
      val avatar = dashboard.avatar(DashboardRange.of(call.query("range")), call.query("author"))
      if (avatar == null) {
        call.response.header("Cache-Control", "no-store")
        // An empty 204 body, marked no-store so a later avatar is not hidden by a cached empty
        // reply.
        call.bytes(204, "text/plain", ByteArray(0))
      } else {
        // `private` lets only the browser cache the image, not shared caches. With the limit
        // below, 3_600 seconds is one hour.
        call.response.header("Cache-Control", "private, max-age=$AVATAR_MAX_AGE")
        call.bytes(200, avatar.contentType, avatar.bytes)
      }
    }

    // The GitHub account an author is linked to, and linking one by its login.
    routes.get("/api/dashboard/github-account") {
      call.json(dashboard.githubAccount(DashboardRange.of(call.query("range")), call.query("author")))
    }
    routes.put("/api/dashboard/github-account") {
      val asked = call.body(GitHubAccountRequest::class.java, BODY_LIMIT)
      call.json(dashboard.linkGitHub(DashboardRange.of(call.query("range")), call.query("author"), asked.login))
    }
  }

  /**
   * Surrounding spaces are ignored, and a value that is not an Int gives null, so the caller's
   * default applies instead of an error. For example, "abc" for `limit` on the authors route
   * yields 50. Negative numbers are passed through unchanged.
   */
  private fun ApplicationCall.number(name: String): Int? = query(name).trim().toIntOrNull()

  /**
   * Streams a turn's events as server-sent events, each sent with its sequence number as the event id.
   * Fails with 404 when the turn can no longer be followed.
   */
  private suspend fun ApplicationCall.follow(turnId: String, after: Long) {
    // A null from the manager becomes a 404, so the client stops following that turn.
    val turn = dashboard.followAuthorTurn(turnId, after)
      ?: throw DashboardException("DASHBOARD_NO_TURN", "That review or answer is no longer available to follow.", 404)
    // Each event's sequence number becomes its SSE id. That id is the value later read back as
    // `after` or `Last-Event-ID` on the turn route.
    sse(turn) { (id, event) -> send(event.type, event, id.toString()) }
  }

  /** Whether the request carries a body, judged by its Content-Length or a Transfer-Encoding header. */
  private fun ApplicationCall.hasBody(): Boolean =
    (request.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L) > 0L ||
      request.headers[HttpHeaders.TransferEncoding] != null

  companion object {
    // The request body limit in bytes, and how long a browser may cache an avatar, in seconds.
    private const val BODY_LIMIT = 256_000
    private const val AVATAR_MAX_AGE = 3_600

    /**
     * The names listed in the unknown-card message; they are kept in step with the branches of the
     * codebase route.
     */
    val CARDS = listOf(
      "pulse", "hot-spots", "areas", "ownership", "tests", "contributors",
      "rhythm", "quadrant", "coupling", "treemap", "age", "risk", "work-mix", "commit-sizes",
    )
    val AUTHOR_CARDS = listOf(
      "summary", "rhythm", "footprint", "work", "impact", "collaborators",
      "commits", "insights", "rework", "scores", "review", "compare",
    )
  }
}
