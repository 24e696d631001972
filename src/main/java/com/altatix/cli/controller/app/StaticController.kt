package com.altatix.cli.controller.app

import com.altatix.http.HttpError
import com.altatix.http.bytes
import com.altatix.http.path

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.response.header

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import kotlin.io.use

/** Serves the packaged web UI (bundled onto the classpath under `/web`). */
class StaticController {
    suspend fun serve(call: ApplicationCall) {
        // HEAD also gets 405.
        if (call.request.httpMethod != HttpMethod.Get) throw HttpError(405, "Method not allowed")
        // Only one leading slash is dropped, so "//x" keeps a slash and is refused below.
        val item = if (call.path == "/") "index.html" else call.path.removePrefix("/")
        // A leading slash or dot, or ".." anywhere, gives 404, so lookups stay under `/web` or the
        // dist folders; names like `a..b.js` are refused too.
        if (item.startsWith('/') || item.contains("..") || item.startsWith('.')) throw HttpError(404, "Not found")
        val file = find(item)
            ?: throw HttpError(404, if (item == "index.html") STALE_RESPONSE else "Not found")
        cachePolicy(item)?.let { call.response.header("Cache-Control", it) }
        // "assets/a.js" gives "js"; a name without a dot gives "", which falls back to
        // octet-stream.
        val type = CONTENT_TYPES[item.substringAfterLast('.', "")] ?: "application/octet-stream"
        call.bytes(200, type, file)
    }

    /**
     * The classpath copy wins; dist folders are tried in list order, and null means none has the
     * file.
     */
    suspend fun find(item: String): ByteArray? = runInterruptible(Dispatchers.IO) {
        javaClass.getResourceAsStream("/web/$item")?.use { it.readAllBytes() }
            ?: SOURCE_TREE.map { it.resolve(item) }.firstOrNull { Files.isRegularFile(it) }?.let(Files::readAllBytes)
    }

    companion object {
        // Fingerprinted build file names, e.g. `index-AbC12_-x.js`.
        private val FINGERPRINTED = Regex(""".+-[A-Za-z0-9_-]{8}\.[a-z0-9]+""")

        /**
         * HTML is never cached, so a new build is picked up. Fingerprinted files under
         * `assets/` carry their own fingerprints, so they may cache forever.
         */
        fun cachePolicy(item: String): String? = when {
            item.endsWith(".html") -> "no-cache"
            // 31536000 seconds is 365 days; only the last path segment must match.
            item.startsWith("assets/") && FINGERPRINTED.matches(item.substringAfterLast('/')) -> "public, max-age=31536000, immutable"
            else -> null
        }

        // Fallback when the bundled `/web` resource doesn't exist, e.g. when run from
        // the source tree. Files are read per request, so rebuilding the UI is picked up
        // without restarting the server.
        private val SOURCE_TREE = listOf(Path.of("deployable/web-ui/dist"), Path.of("../web-ui/dist"))
        private const val STALE_RESPONSE =
            "The UI is not built. Run: pnpm --dir deployable/web-ui build"

        private val CONTENT_TYPES = mapOf(
            "html" to "text/html; charset=utf-8",
            "js" to "text/javascript",
            "css" to "text/css",
            "svg" to "image/svg+xml",
            "json" to "application/json",
            "woff2" to "font/woff2",
            "woff" to "font/woff",
            "ttf" to "font/ttf",
            "png" to "image/png",
            "ico" to "image/x-icon",
            "map" to "application/json",
            "wasm" to "application/wasm",
        )
    }
}
