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
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
            fun pick(value: String?, allowed: List<String>, name: String) = value?.takeIf { it.isNotBlank() }
                ?.also { if (it !in allowed) throw CodeReviewException("GITHUB_QUERY", "`$name` is one of ${allowed.joinToString()}.") } ?: allowed[0]
            fun number(value: String?, range: IntRange, default: Int, name: String) = value?.takeIf { it.isNotBlank() }
                ?.let { v -> v.toIntOrNull()?.takeIf { it in range } ?: throw CodeReviewException("GITHUB_QUERY", "`$name` is a number from ${range.first} to ${range.last}.") } ?: default
            return PullRequestQuery(
                pick(state, listOf("open", "closed", "all"), "state"), pick(sort, listOf("created", "updated", "popularity", "long-running"), "sort"),
                pick(direction, listOf("desc", "asc"), "direction"), number(page, 1..1000, 1, "page"), number(perPage, 1..100, 30, "perPage"),
            )
        }
    }
}

private data class SignIn(val host: String, val token: String, val login: String?)

/**
 * GitHub through its REST API: sign-in by device code, pull requests and the week's activity of the
 * open folder's repository. The API's address is the `githubApi` preference when set (the GitHub
 * stand-in is reached so), else GitHub's own for the remote's host.
 */
class PullRequestHost(
    data: Path,
    private val git: GitReads,
    private val preferences: Path,
    private val tokens: GitHubTokens = GitHubTokens(),
    private val scope: CoroutineScope,
) {
    private val files = JsonFiles(data)
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val login = MutableStateFlow(GitHubLoginResponse("idle"))
    private var polling: Job? = null
    private val revision = MutableStateFlow(0L)
    // Lists and weeks already read; a refresh reads them again.
    private val cache = ConcurrentHashMap<String, Any>()

    suspend fun github(): GitHubStatusResponse {
        val repo = runCatching { repo(null) }.getOrNull()
        val host = repo?.host ?: "github.com"
        val own = signIn()?.takeIf { it.host == host }
        val token = own?.let { GitHubToken(it.token, "sign-in") } ?: tokens.resolve(host)
        return GitHubStatusResponse(host, token != null, own?.login, token?.source, repo?.let { "${it.owner}/${it.name}" })
    }

    suspend fun startLogin(host: String?): GitHubLoginResponse {
        val named = host?.takeIf { it.isNotBlank() } ?: "github.com"
        val clientId = setting("githubClientId") ?: throw CodeReviewException("GITHUB_CLIENT", "Set the OAuth app's client id (githubClientId in the preferences) first.", 409)
        val started = form("${web(named)}/login/device/code", "client_id" to clientId, "scope" to "repo")
        val device = started.path("device_code").asString("").ifEmpty { throw CodeReviewException("GITHUB_LOGIN", "GitHub gave no device code.", 502) }
        polling?.cancel()
        login.value = GitHubLoginResponse("pending", started.path("user_code").asString(), started.path("verification_uri").asString())
        polling = scope.launch(Dispatchers.IO) {
            var wait = started.path("interval").asInt(5).coerceAtLeast(1) * 1000L
            while (true) {
                delay(wait)
                val answer = runCatching {
                    form("${web(named)}/login/oauth/access_token", "client_id" to clientId, "device_code" to device, "grant_type" to "urn:ietf:params:oauth:grant-type:device_code")
                }.getOrElse { login.value = GitHubLoginResponse("failed", error = it.message); return@launch }
                val token = answer.path("access_token").asString("")
                when {
                    token.isNotEmpty() -> {
                        val user = runCatching { call("GET", "/user", null, named, token).path("login").asString() }.getOrNull()
                        files.write(TOKEN, SignIn(named, token, user), secret = true)
                        login.value = GitHubLoginResponse("signedIn", login = user)
                        return@launch
                    }
                    answer.path("error").asString("") == "authorization_pending" -> {}
                    answer.path("error").asString("") == "slow_down" -> wait += 5000
                    else -> { login.value = GitHubLoginResponse("failed", error = answer.path("error_description").asString(answer.path("error").asString("refused"))); return@launch }
                }
            }
        }
        return login.value
    }

    fun loginStatus(): GitHubLoginResponse = login.value

    fun loginChanges(): Flow<GitHubLoginResponse> = login

    /** The week's revision: it grows each time the activity is read again or changed here. */
    fun weekChanges(): Flow<Long> = revision

    fun cancelLogin(): GitHubLoginResponse {
        polling?.cancel()
        if (login.value.state == "pending") login.value = GitHubLoginResponse("cancelled")
        return login.value
    }

    suspend fun logout(): GitHubStatusResponse {
        files.delete(TOKEN)
        login.value = GitHubLoginResponse("idle")
        cache.clear()
        return github()
    }

    suspend fun pulls(query: PullRequestQuery, refresh: Boolean = false): PullRequestsResponse {
        val repo = repo(null)
        val key = "pulls $repo $query"
        if (refresh) cache.remove(key)
        return cache.getOrPut(key) {
            val path = "/repos/${repo.owner}/${repo.name}/pulls?state=${query.state}&sort=${query.sort}&direction=${query.direction}&page=${query.page}&per_page=${query.perPage}"
            val pulls = pullList(path, repo.host)
            PullRequestsResponse("${repo.owner}/${repo.name}", pulls, query.page, pulls.size == query.perPage)
        } as PullRequestsResponse
    }

    /** Reads a pull request and makes sure its commits are in the local repository. */
    suspend fun fetchPull(number: Int, repository: String? = null): FetchedPullResponse {
        val repo = repo(repository)
        val pull = call("GET", "/repos/${repo.owner}/${repo.name}/pulls/$number", null, repo.host)
        val command = git.command()
        val head = pull.path("head").path("sha").asString()
        if (!command.run("cat-file", "-e", "$head^{commit}").ok) {
            val fetched = command.run("fetch", "origin", "pull/$number/head:refs/remotes/origin/pr/$number", pull.path("base").path("ref").asString())
            if (!fetched.ok) throw CodeReviewException("GITHUB_FETCH", fetched.reason, 502)
        }
        return FetchedPullResponse(number, pull.path("title").asString(), pull.path("base").path("sha").asString(), head, head)
    }

    suspend fun createPull(request: CreatePullRequestRequest): PullRequestSummary {
        if (request.title.isBlank() || request.base.isBlank() || request.head.isBlank()) throw CodeReviewException("GITHUB_PULL", "Give the title, base and head of the pull request.")
        val repo = repo(request.repository)
        val body = mapOf("title" to request.title, "body" to request.body, "base" to request.base, "head" to request.head, "draft" to request.draft)
        return summary(call("POST", "/repos/${repo.owner}/${repo.name}/pulls", body, repo.host)).also { changed() }
    }

    suspend fun pullDescription(number: Int): PullRequestSummary {
        val repo = repo(null)
        return summary(call("GET", "/repos/${repo.owner}/${repo.name}/pulls/$number", null, repo.host))
    }

    suspend fun postReview(number: Int, repository: String?, body: String, event: String, comments: List<Triple<String, Int, String>>): PostedReviewResponse {
        val repo = repo(repository)
        val sent = mapOf("body" to body, "event" to event, "comments" to comments.map { (path, line, text) -> mapOf("path" to path, "line" to line, "side" to "RIGHT", "body" to text) })
        val posted = call("POST", "/repos/${repo.owner}/${repo.name}/pulls/$number/reviews", sent, repo.host)
        changed()
        return PostedReviewResponse(number, posted.path("id").asLong(), posted.path("html_url").asString(null), comments.size)
    }

    /** Pull requests opened, merged and closed, and commits made, in the [days] up to [end] (today when null). */
    suspend fun week(end: LocalDate?, days: Int, refresh: Boolean = false, repository: String? = null): GitHubWeekResponse {
        if (days !in 1..92) throw CodeReviewException("GITHUB_WEEK", "`days` is from 1 to 92.")
        val repo = repo(repository)
        val last = end ?: LocalDate.now(ZoneOffset.UTC)
        val first = last.minusDays(days - 1L)
        val key = "week $repo $last $days"
        if (refresh) cache.remove(key)
        return cache.getOrPut(key) {
            val from = first.atStartOfDay(ZoneOffset.UTC).toInstant()
            val until = last.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
            fun inside(at: String?) = at != null && Instant.parse(at).let { it >= from && it < until }
            val pulls = pullList("/repos/${repo.owner}/${repo.name}/pulls?state=all&sort=updated&direction=desc&per_page=100", repo.host)
                .filter { inside(it.createdAt) || inside(it.mergedAt) || inside(it.closedAt) }
            val commits = call("GET", "/repos/${repo.owner}/${repo.name}/commits?since=$from&until=$until&per_page=100", null, repo.host).size()
            revision.value++
            GitHubWeekResponse("${repo.owner}/${repo.name}", "$first", "$last", pulls.count { inside(it.createdAt) },
                pulls.count { inside(it.mergedAt) }, pulls.count { inside(it.closedAt) && it.mergedAt == null }, commits, pulls, revision.value)
        } as GitHubWeekResponse
    }

    private fun changed() {
        cache.clear()
        revision.value++
    }

    /** The repository named owner/name on the origin's host, else the origin's. */
    private suspend fun repo(repository: String?): GitHubRepo {
        val origin = GitHubRepo.parse(git.command().run("remote", "get-url", "origin").out.trim())
        repository?.takeIf { it.isNotBlank() }?.let { named ->
            val (owner, name) = named.split('/').takeIf { it.size == 2 && it.all(String::isNotBlank) }
                ?: throw CodeReviewException("GITHUB_REPOSITORY", "Name the repository as owner/name.")
            return GitHubRepo(origin?.host ?: "github.com", owner, name)
        }
        return origin ?: throw CodeReviewException("GITHUB_REPOSITORY", "The open folder has no GitHub remote named origin.", 409)
    }

    private fun signIn(): SignIn? = files.read(TOKEN, object : TypeReference<SignIn?>() {}) { null }

    private fun setting(name: String): String? =
        runCatching { Json.mapper.readTree(preferences.toFile()).path(name).asString("") }.getOrDefault("").ifBlank { null }

    private fun api(host: String) = setting("githubApi")?.trimEnd('/') ?: if (host == "github.com") "https://api.github.com" else "https://$host/api/v3"

    // Device-code sign-in lives on the web host; a set API address serves both.
    private fun web(host: String) = setting("githubApi")?.trimEnd('/') ?: "https://$host"

    private suspend fun form(url: String, vararg fields: Pair<String, String>): JsonNode {
        val body = fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val request = HttpRequest.newBuilder(URI(url)).header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return send(request)
    }

    private suspend fun call(method: String, path: String, body: Any?, host: String, token: String? = null): JsonNode {
        val auth = token ?: signIn()?.takeIf { it.host == host }?.token ?: tokens.resolve(host)?.value
            ?: throw CodeReviewException("GITHUB_SIGN_IN", "Sign in to GitHub first.", 401)
        val request = HttpRequest.newBuilder(URI(api(host) + path)).header("Accept", "application/vnd.github+json").header("Authorization", "Bearer $auth")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody()).build()
        return send(request)
    }

    private suspend fun send(request: HttpRequest): JsonNode {
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: java.io.IOException) {
            throw CodeReviewException("GITHUB_UNREACHABLE", "GitHub could not be reached at ${request.uri().host}: ${e.message}", 502)
        }
        val tree = runCatching { Json.mapper.readTree(response.body()) }.getOrNull()
        if (response.statusCode() !in 200..299) {
            val said = tree?.path("message")?.asString("")?.ifBlank { null } ?: "GitHub answered ${response.statusCode()}."
            // 404 and 401 keep their meaning for callers; the rest is GitHub's failure.
            throw CodeReviewException("GITHUB", said, if (response.statusCode() in listOf(401, 404, 422)) response.statusCode() else 502)
        }
        return tree ?: Json.mapper.createObjectNode()
    }

    private suspend fun pullList(path: String, host: String) = call("GET", path, null, host).let { list -> (0 until list.size()).map { summary(list[it]) } }

    private fun summary(p: JsonNode) = PullRequestSummary(
        p.path("number").asInt(), p.path("title").asString(""), p.path("state").asString(""), p.path("user").path("login").asString(null),
        p.path("base").path("ref").asString(""), p.path("head").path("ref").asString(""), p.path("head").path("sha").asString(null),
        p.path("html_url").asString(null), p.path("created_at").asString(null), p.path("updated_at").asString(null),
        p.path("merged_at").asString(null), p.path("closed_at").asString(null), p.path("body").asString(""),
    )

    private companion object {
        const val TOKEN = "sign-in.json"
    }
}
