/*
 * Talks to GitHub's REST API for the open folder's repository. It signs in with the device flow,
 * lists, reads and creates pull requests, posts reviews and counts a window of activity. Every API
 * call goes through call, which picks a token and an API base, then through send, which turns
 * network errors and non-2xx answers into CodeReviewExceptions. Sign-in runs as a polling job that
 * publishes its state in a flow and saves the token to a file. Lists and activity windows are
 * cached by their query, and any write clears the cache and bumps a revision counter that watchers
 * of the week follow.
 */
package com.altatix.codereview.github

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.response.FetchedPullResponse
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.client.response.GitHubStatusResponse
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.PullRequestSummary
import com.altatix.client.response.PullRequestsResponse
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.git.GitReads
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/** A page of pull requests, as GitHub's list takes it. */
data class PullRequestQuery(val state: String, val sort: String, val direction: String, val page: Int, val perPage: Int) {
    companion object {
        /** Blank values take GitHub's defaults; others must be ones GitHub knows. */
        fun of(state: String?, sort: String?, direction: String?, page: String?, perPage: String?): PullRequestQuery {
            // The first allowed value is GitHub's default and is used when the value is null or
            // blank, so a null sort becomes `created`.
            fun pick(value: String?, allowed: List<String>) = value?.ifBlank { null }
                ?.also { if (it !in allowed) throw CodeReviewException("GITHUB_QUERY", "Use one of ${allowed.joinToString()}.") } ?: allowed[0]
            // A page must be 1 to 1000 and a page size 1 to 100; anything else, including text
            // that is not a number, fails rather than being clamped.
            fun number(value: String?, max: Int, default: Int) = value?.ifBlank { null }
                ?.let { v -> v.toIntOrNull()?.takeIf { it in 1..max } ?: throw CodeReviewException("GITHUB_QUERY", "Pages are numbers from 1 to $max.") } ?: default
            return PullRequestQuery(pick(state, listOf("open", "closed", "all")), pick(sort, listOf("created", "updated", "popularity", "long-running")),
                pick(direction, listOf("desc", "asc")), number(page, 1000, 1), number(perPage, 100, 30))
        }
    }
}

/**
 * At most one sign-in is saved, and it is tied to its host; other hosts ignore it.
 */
private data class SignIn(val host: String, val token: String, val login: String?)

/**
 * GitHub through its REST API: device-code sign-in, pull requests and the week's activity of the
 * open folder's repository. The API's address is the `githubApi` preference when set (the GitHub
 * stand-in is reached so; it then serves the sign-in too), else GitHub's own for the remote's host.
 */
class PullRequestHost(
    data: Path,
    private val git: GitReads,
    private val preferences: Path,
    private val tokens: GitHubTokens = GitHubTokens(),
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(data)
    private val http = HttpClient.newHttpClient()
    /**
     * The device sign-in's state, idle until a login starts.
     */
    private val login = MutableStateFlow(GitHubLoginResponse("idle"))
    /**
     * The one polling job; a new login or a cancel stops the old one.
     */
    private var polling: Job? = null
    /**
     * Starts at zero and only grows.
     */
    private val revision = MutableStateFlow(0L)
    // Lists and weeks already read; a refresh reads them again.
    private val cache = ConcurrentHashMap<String, Any>()

    suspend fun github(): GitHubStatusResponse {
        // A missing or unparseable origin doesn't fail the status; it falls back to github.com
        // with no repository.
        val repo = runCatching { repo(null) }.getOrNull()
        val host = repo?.host ?: "github.com"
        val own = signIn(host)
        // The app's own sign-in is preferred; otherwise environment variables or gh's
        // configuration are used, and the source says which.
        val token = own?.let { GitHubToken(it.token, "sign-in") } ?: tokens.resolve(host)
        return GitHubStatusResponse(host, token != null, own?.login, token?.source, repo?.let { "${it.owner}/${it.name}" })
    }

    suspend fun startLogin(host: String?): GitHubLoginResponse {
        val named = host?.ifBlank { null } ?: "github.com"
        // Without a client id there is no device flow, so this fails with a 409 before any
        // request.
        val client = setting("githubClientId") ?: throw CodeReviewException("GITHUB_CLIENT", "Set githubClientId in the preferences first.", 409)
        // The sign-in endpoints live on the web host, or at the githubApi preference when it is
        // set.
        val web = setting("githubApi") ?: "https://$named"
        val started = send("$web/login/device/code", "client_id" to client, "scope" to "repo")
        val device = started.path("device_code").asString("")
        // A login already polling is cancelled, so only one job writes the state.
        polling?.cancel()
        login.value = GitHubLoginResponse("pending", started.path("user_code").asString(null), started.path("verification_uri").asString(null))
        polling = scope.launch {
            // GitHub's interval is in seconds, 5 when absent and at least 1; 5 becomes 5000 ms,
            // and each `slow_down` adds five more seconds.
            var wait = started.path("interval").asLong(5).coerceAtLeast(1) * 1000
            while (true) {
                delay(wait)
                // A request that fails outright ends the login as failed, with the error's
                // message.
                val answer = runCatching { send("$web/login/oauth/access_token", "client_id" to client, "device_code" to device, "grant_type" to GRANT) }
                    .getOrElse { login.value = GitHubLoginResponse("failed", error = it.message); return@launch }
                val token = answer.path("access_token").asString("")
                val error = answer.path("error").asString("")
                if (error == "slow_down") wait += 5000
                // Pending and slow_down keep polling; a token or any other error ends the loop.
                if (token.isEmpty() && error in listOf("authorization_pending", "slow_down")) continue
                login.value = if (token.isEmpty()) GitHubLoginResponse("failed", error = answer.path("error_description").asString(error)) else {
                    // The login name is best effort: a failed /user call still saves the token,
                    // with no login.
                    val user = runCatching { call("GET", "/user", null, named, token).path("login").asString(null) }.getOrNull()
                    // The token file is written as a secret and replaces any earlier sign-in, even
                    // one for another host.
                    files.write(TOKEN, SignIn(named, token, user), secret = true)
                    GitHubLoginResponse("signedIn", login = user)
                }
                return@launch
            }
        }
        return login.value
    }

    fun loginStatus(): GitHubLoginResponse = login.value

    fun loginChanges(): Flow<GitHubLoginResponse> = login

    /** The week's revision: it grows each time the activity is read again or changed from here. */
    fun weekChanges(): Flow<Long> = revision

    fun cancelLogin(): GitHubLoginResponse {
        polling?.cancel()
        // A login that has already ended keeps its final state.
        if (login.value.state == "pending") login.value = GitHubLoginResponse("cancelled")
        return login.value
    }

    suspend fun logout(): GitHubStatusResponse {
        // With the token deleted and the cache cleared, later calls fall back to tokens from the
        // environment or gh.
        files.delete(TOKEN)
        login.value = GitHubLoginResponse("idle")
        cache.clear()
        return github()
    }

    suspend fun pulls(query: PullRequestQuery, refresh: Boolean = false): PullRequestsResponse {
        val repo = repo(null)
        // The cache key is built from the repository and the query's values, so each page and
        // filter is cached separately.
        return cached("pulls $repo $query", refresh) {
            val pulls = pullList(repo, "state=${query.state}&sort=${query.sort}&direction=${query.direction}&page=${query.page}&per_page=${query.perPage}")
            // A full page is taken to mean more may follow: 30 of 30 says yes, 29 says no.
            PullRequestsResponse("${repo.owner}/${repo.name}", pulls, query.page, pulls.size == query.perPage)
        }
    }

    /** Reads a pull request and fetches its head when the local repository lacks it. */
    suspend fun fetchPull(number: Int, repository: String? = null): FetchedPullResponse {
        val repo = repo(repository)
        val pull = call("GET", "${path(repo)}/pulls/$number", null, repo.host)
        val command = git.command()
        val head = pull.path("head").path("sha").asString("")
        // `cat-file -e` on `sha^{commit}` succeeds only when that commit exists locally, and only
        // then is the fetch skipped.
        if (!command.run("cat-file", "-e", "$head^{commit}").ok) {
            // The pull's head is fetched into `refs/remotes/origin/pr/N` together with its base
            // branch.
            val fetched = command.run("fetch", "origin", "pull/$number/head:refs/remotes/origin/pr/$number", pull.path("base").path("ref").asString(""))
            if (!fetched.ok) throw CodeReviewException("GITHUB_FETCH", fetched.reason, 502)
        }
        return FetchedPullResponse(number, pull.path("title").asString(""), pull.path("base").path("sha").asString(""), head, head)
    }

    suspend fun createPull(request: CreatePullRequestRequest): PullRequestSummary {
        // A blank title, base or head is refused before any call.
        if (listOf(request.title, request.base, request.head).any { it.isBlank() }) throw CodeReviewException("GITHUB_PULL", "Give the title, base and head.")
        val repo = repo(request.repository)
        val body = mapOf("title" to request.title, "body" to request.body, "base" to request.base, "head" to request.head, "draft" to request.draft)
        // A created pull request makes cached lists stale, so changed runs once the call succeeds.
        return summary(call("POST", "${path(repo)}/pulls", body, repo.host)).also { changed() }
    }

    suspend fun pullDescription(number: Int): PullRequestSummary = repo(null).let { summary(call("GET", "${path(it)}/pulls/$number", null, it.host)) }

    /** Posts a review with comments given as (path, line, text). */
    suspend fun postReview(number: Int, repository: String?, body: String, event: String, comments: List<Triple<String, Int, String>>): PostedReviewResponse {
        val repo = repo(repository)
        // Every comment is placed on the RIGHT side, a line of the pull request's new version.
        val sent = mapOf("body" to body, "event" to event, "comments" to comments.map { (path, line, text) -> mapOf("path" to path, "line" to line, "side" to "RIGHT", "body" to text) })
        val posted = call("POST", "${path(repo)}/pulls/$number/reviews", sent, repo.host).also { changed() }
        return PostedReviewResponse(number, posted.path("id").asLong(0), posted.path("html_url").asString(null), comments.size)
    }

    /** Pull requests opened, merged and closed, and commits made, in the [days] up to [end] (today when null). */
    suspend fun week(end: LocalDate?, days: Int, refresh: Boolean = false, repository: String? = null): GitHubWeekResponse {
        if (days !in 1..92) throw CodeReviewException("GITHUB_WEEK", "`days` is from 1 to 92.")
        val repo = repo(repository)
        val last = end ?: LocalDate.now(ZoneOffset.UTC)
        // The window ends on last, so days 7 puts first six days earlier.
        val first = last.minusDays(days - 1L)
        return cached("week $repo $last $days", refresh) {
            val from = first.atStartOfDay(ZoneOffset.UTC).toInstant()
            // The window is half-open in UTC, from first's midnight up to the midnight after last,
            // so anything on last still counts.
            val until = last.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
            fun inside(at: String?) = at != null && Instant.parse(at).let { it >= from && it < until }
            // Only the 100 most recently updated pull requests are read, and they are kept if they
            // were created, merged or closed inside the window.
            val pulls = pullList(repo, "state=all&sort=updated&direction=desc&per_page=100").filter { inside(it.createdAt) || inside(it.mergedAt) || inside(it.closedAt) }
            // Commits are counted from one page of up to 100, so the count tops out at 100.
            val commits = call("GET", "${path(repo)}/commits?since=$from&until=$until&per_page=100", null, repo.host).size()
            // Closed counts only pull requests closed without merging, and each fresh read bumps
            // the revision.
            GitHubWeekResponse("${repo.owner}/${repo.name}", "$first", "$last", pulls.count { inside(it.createdAt) }, pulls.count { inside(it.mergedAt) },
                pulls.count { inside(it.closedAt) && it.mergedAt == null }, commits, pulls, ++revision.value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : Any> cached(key: String, refresh: Boolean, read: suspend () -> T): T {
        // A refresh skips the lookup but still stores what it reads; the value is cast back to the
        // type the caller expects for that key.
        if (!refresh) cache[key]?.let { return it as T }
        return read().also { cache[key] = it }
    }

    /**
     * Any write through this class drops every cached list and week and bumps the revision, so
     * followers know to read again.
     */
    private fun changed() {
        cache.clear()
        revision.value++
    }

    /** The repository named owner/name on the origin's host, else the origin's. */
    private suspend fun repo(repository: String?): GitHubRepo {
        // The origin is read on every call, so a changed remote takes effect at once.
        val origin = GitHubRepo.parse(git.command().run("remote", "get-url", "origin").out.trim())
        if (repository.isNullOrBlank()) return origin ?: throw CodeReviewException("GITHUB_REPOSITORY", "The open folder has no GitHub remote named origin.", 409)
        // Exactly two non-blank parts are accepted: `o/n` works, while `o/n/x` and `o/` don't.
        val (owner, name) = repository.split('/').takeIf { it.size == 2 && it.all(String::isNotBlank) } ?: throw CodeReviewException("GITHUB_REPOSITORY", "Name the repository as owner/name.")
        // A named repository is looked up on the origin's host, or on github.com when the origin
        // isn't a remote of GitHub's shape.
        return GitHubRepo(origin?.host ?: "github.com", owner, name)
    }

    private fun path(repo: GitHubRepo) = "/repos/${repo.owner}/${repo.name}"

    /**
     * A sign-in saved for another host counts as none.
     */
    private fun signIn(host: String): SignIn? = files.read(TOKEN, object : TypeReference<SignIn?>() {}) { null }?.takeIf { it.host == host }

    private fun setting(name: String): String? =
        runCatching { Json.mapper.readTree(preferences.toFile()).path(name).asString("") }.getOrDefault("").trimEnd('/').ifBlank { null }

    private suspend fun call(method: String, path: String, body: Any?, host: String, token: String? = null): JsonNode {
        // An explicit token wins (the new sign-in's /user check), then the saved sign-in, then the
        // environment or gh; with none, the call fails with a 401 before sending.
        val auth = token ?: signIn(host)?.token ?: tokens.resolve(host)?.value ?: throw CodeReviewException("GITHUB_SIGN_IN", "Sign in to GitHub first.", 401)
        // github.com's API has its own host; other hosts serve it under /api/v3.
        val api = setting("githubApi") ?: if (host == "github.com") "https://api.github.com" else "https://$host/api/v3"
        return send(HttpRequest.newBuilder(URI(api + path)).header("Accept", "application/vnd.github+json").header("Authorization", "Bearer $auth")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody()).build())
    }

    /** A form posted to the sign-in endpoints. */
    private suspend fun send(url: String, vararg fields: Pair<String, String>): JsonNode = send(HttpRequest.newBuilder(URI(url))
        .header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" })).build())

    private suspend fun send(request: HttpRequest): JsonNode {
        val response = try {
            // Only I/O failures become a 502 here; other exceptions pass through.
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: IOException) {
            throw CodeReviewException("GITHUB_UNREACHABLE", "GitHub could not be reached: ${e.message}", 502)
        }
        // A body that is not JSON gives no tree, so an error falls back to the status code and a
        // success returns an empty object.
        val tree = runCatching { Json.mapper.readTree(response.body()) }.getOrNull()
        val status = response.statusCode()
        // 401, 404 and 422 keep their meaning for callers; the rest is GitHub's failure.
        if (status !in 200..299) throw CodeReviewException("GITHUB", tree?.path("message")?.asString(null) ?: "GitHub answered $status.", if (status in listOf(401, 404, 422)) status else 502)
        return tree ?: Json.mapper.createObjectNode()
    }

    /**
     * Reads one page of the list as the query asks and maps each element to a summary.
     */
    private suspend fun pullList(repo: GitHubRepo, query: String) = call("GET", "${path(repo)}/pulls?$query", null, repo.host).let { list -> (0 until list.size()).map { summary(list[it]) } }

    private fun summary(p: JsonNode): PullRequestSummary {
        // text walks nested fields and gives null when any is missing; title, state, base and body
        // fall back to empty strings.
        fun text(vararg names: String) = names.fold(p) { node, name -> node.path(name) }.asString(null)
        return PullRequestSummary(p.path("number").asInt(), text("title") ?: "", text("state") ?: "", text("user", "login"), text("base", "ref") ?: "",
            text("head", "ref") ?: "", text("head", "sha"), text("html_url"), text("created_at"), text("updated_at"), text("merged_at"), text("closed_at"), text("body") ?: "")
    }

    private companion object {
        const val TOKEN = "sign-in.json"
        const val GRANT = "urn:ietf:params:oauth:grant-type:device_code"
    }
}
