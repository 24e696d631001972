/*
 * Finds and reads OpenAPI or Swagger documents from three kinds of source: files in the open
 * workspace, addresses on a loopback origin, and a draft generated from the folder's code. files
 * lists candidate workspace files by name, served probes a local origin for well-known paths, and
 * read picks a path by the shape of the source string. Fetched and file text both go through
 * parse, which turns the parsed model into a plain map. The code draft is cached in memory and,
 * when saved returns a path for the folder, on disk, with a mutex so concurrent reads generate it
 * at most once at a time.
 */
package com.altatix.cli.testpilot

import com.altatix.apidoc.ApiDocException
import com.altatix.apidoc.ApiDocManager
import com.altatix.automator.site.Origins
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.scenario.ApiDocs
import com.altatix.workspace.WorkspaceManager
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Json31
import io.swagger.v3.parser.core.models.ParseOptions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * saved maps the workspace root to the file that holds its draft; the default null turns off the
 * disk cache. Redirects are never followed, so a 3xx answer fails the status check in fetch.
 */
class ApiDocsReader(
    private val workspace: WorkspaceManager,
    private val docs: ApiDocManager,
    private val saved: (Path) -> Path? = { null },
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).followRedirects(HttpClient.Redirect.NEVER).build(),
) : ApiDocs {
    // Last draft handed out; it is assigned only inside drafting's lock.
    @Volatile private var drafted: Draft? = null
    private val drafting = Mutex()

    // The last path segment is lowercased before matching, so "docs/Openapi.v1.YAML" is kept but
    // "node_modules/x/swagger.json" is dropped by IGNORED; sorting makes the 40-file cut stable.
    suspend fun files(): List<String> =
        workspace.tree().files
            .filter { it.substringAfterLast('/').lowercase(Locale.ROOT).matches(NAMES) && !IGNORED.containsMatchIn(it) }
            .sorted().take(MAX_FILES)

    suspend fun served(origin: String): List<String> {
        // A non-loopback or malformed origin gives an empty list rather than an error.
        val base = runCatching { Origins.requireLoopback(origin.trimEnd('/')) }.getOrNull() ?: return emptyList()
        return coroutineScope {
            // Probes every well-known path at once and keeps those that answer with a document.
            SERVED.map { path ->
                async {
                    // A probe that throws counts as no document; ensureActive rethrows only when
                    // this coroutine itself has been cancelled.
                    runCatching {
                        looksLikeOne(fetch("${base.trimEnd('/')}$path", PROBE))
                    }.onFailure { if (it is CancellationException) ensureActive() }
                        .getOrDefault(false)
                        .let { if (it) "${base.trimEnd('/')}$path" else null }
                }
            }.awaitAll().filterNotNull()
        }
    }

    override suspend fun read(source: String): Map<String, Any?> {
        // The literal source "code" selects the generated draft, and generation errors become 422.
        if (source == "code") return try { drafted() } catch (e: ApiDocException) { throw TestPilotException(422, e.message) }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            val uri = runCatching { URI(source) }.getOrNull() ?: throw TestPilotException(422, "$source is not an address.")
            runCatching { Origins.requireLoopback("${uri.scheme}://${uri.authority}") }
                .onFailure { throw TestPilotException(422, it.message ?: "") }
            val text = runCatching { fetch(source, READ) }.getOrElse {
                // Cancellation passes through unchanged so a cancelled caller is not reported as a
                // bad source.
                if (it is CancellationException) throw it
                throw TestPilotException(422, "Nothing answered at $source with a document: ${it.message?.lineSequence()?.firstOrNull()}")
            }
            return parse(text, source)
        }
        // Any other source is taken as a workspace path; interruption and cancellation propagate,
        // and every other failure becomes 422.
        val bytes = try {
            workspace.file(source)
        } catch (e: InterruptedException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            throw TestPilotException(422, "$source could not be read from the folder.")
        }
        if (bytes.size > MAX_BYTES) throw TestPilotException(422, "$source is larger than 5 MB.")
        // Kotlin's String(ByteArray) decodes as UTF-8.
        return parse(String(bytes), source)
    }

    // Lookup order is memory, then the saved file, then a fresh generate call; each stage is used
    // only if current accepts it.
    private suspend fun drafted(): Map<String, Any?> = drafting.withLock {
        val root = workspace.root ?: throw TestPilotException(409, "Open a folder to read its API from the code.")
        val fingerprint = docs.fingerprint()
        // A draft is reusable only for the same folder and the same code fingerprint.
        fun current(draft: Draft?) = draft?.let { it.root == root.toString() && it.fingerprint == fingerprint } == true

        drafted?.takeIf(::current)?.let { return@withLock it.document }
        val file = saved(root)
        val reloaded = file?.let { load(it) }
        // A saved draft from another folder or an older fingerprint is ignored and regenerated.
        reloaded?.takeIf(::current)?.let {
            drafted = it
            return@withLock it.document
        }
        val draft = Draft(root.toString(), fingerprint, docs.generate().document)
        // The draft is written to disk before it is cached in memory, and a failed write still
        // lets the new draft be returned.
        file?.let { save(it, draft) }
        drafted = draft
        draft.document
    }

    // Gives null when the file is absent or cannot be read as JSON, so drafted falls through to
    // generating.
    private suspend fun load(file: Path): Draft? = runInterruptible(Dispatchers.IO) {
        if (!Files.isRegularFile(file)) return@runInterruptible null
        runCatching {
            val node = Json31.mapper().readTree(file.toFile())
            Draft(
                root = node.path("root").asText(),
                fingerprint = node.path("fingerprint").asText(),
                document = @Suppress("UNCHECKED_CAST") (Json31.mapper().convertValue(node.path("document"), LinkedHashMap::class.java) as Map<String, Any?>),
            )
        }.getOrNull()
    }

    // Writes to a sibling ".part" file first and then moves it into place; failures are ignored.
    private suspend fun save(file: Path, draft: Draft) =
        try {
            runInterruptible(Dispatchers.IO) {
                Files.createDirectories(file.parent)
                val part = file.resolveSibling("${file.fileName}.part")
                Json31.mapper().writeValue(
                    part.toFile(),
                    mapOf("root" to draft.root, "fingerprint" to draft.fingerprint, "document" to draft.document),
                )
                // Readers of file never see half-written JSON; if the file system cannot move
                // atomically, the exception is swallowed and the old file stays.
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }

    private suspend fun parse(text: String, source: String): Map<String, Any?> = runInterruptible(Dispatchers.IO) {
        // References and combinators are left unresolved, so $ref entries stay as written in the
        // returned map.
        val options = ParseOptions().apply { isResolve = false; isResolveFully = false; isResolveCombinators = false }
        val result = OpenAPIParser().readContents(text, null, options)
        val api = result.openAPI
            ?: throw TestPilotException(422, "$source is not an OpenAPI or Swagger document${result.messages?.firstOrNull()?.let { ": $it" } ?: ""}.")
        @Suppress("UNCHECKED_CAST")
        Json31.mapper().convertValue(api, LinkedHashMap::class.java) as Map<String, Any?>
    }

    // A non-2xx status or a body over MAX_BYTES throws IllegalStateException, whose message read
    // puts into its 422 text, e.g. "it answered 404".
    internal suspend fun fetch(url: String, timeout: Duration): String = runInterruptible(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(url)).timeout(timeout)
            .header("Accept", "application/json, application/yaml, text/yaml, */*").GET().build()
        val answer = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
        check(answer.statusCode() in 200..299) { "it answered ${answer.statusCode()}" }
        check(answer.body().size <= MAX_BYTES) { "its answer is larger than 5 MB" }
        String(answer.body())
    }

    internal fun looksLikeOne(text: String): Boolean =
        text.length < MAX_BYTES && OPENING.containsMatchIn(text.take(2000))

    private data class Draft(val root: String, val fingerprint: String, val document: Map<String, Any?>)

    private companion object {
        // Accepts names such as api-doc.json, swagger.yml or openapi_v2.json after lowercasing.
        val NAMES = Regex("(openapi|swagger|api-docs?)([._-][\\w.-]*)?\\.(json|ya?ml)")
        val IGNORED = Regex("(?:^|/)(?:node_modules|build|dist|vendor|\\.venv|venv|target)/")
        val SERVED = listOf("/openapi.json", "/openapi.yaml", "/v3/api-docs", "/v2/api-docs", "/swagger.json", "/swagger/v1/swagger.json", "/api-docs", "/api-docs-json", "/api/openapi.json", "/docs/openapi.json")
        val OPENING = Regex("\"?(openapi|swagger)\"?\\s*:")
        val PROBE = Duration.ofMillis(1500)
        val READ = Duration.ofSeconds(10)
        // 5 × 1024 × 1024 = 5,242,880 bytes, the limit the messages call 5 MB.
        const val MAX_BYTES = 5 * 1024 * 1024
        const val MAX_FILES = 40
    }
}
