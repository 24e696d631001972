/*
 * Exposes the registry's cache reports and a clear action over HTTP. Each response is a snapshot
 * built on the IO dispatcher from the registry reports plus the optional disk cache's size, and
 * the optional file path. When the disk cache or path is missing, it is reported as 0 or null.
 */
package com.altatix.cli.controller.app

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.response.cache.CacheEntry
import com.altatix.client.response.cache.CachesResponse
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reports and clears the caches held by the [CacheRegistry].
 */
class CacheController(
    private val registry: CacheRegistry,
    private val disk: DiskCache?,
    private val file: Path?,
) {
    fun register(routes: Route) {
        routes.get("/api/caches") { call.json(caches()) }

        // A blank or missing `?name=` is passed to the registry as null.
        routes.post("/api/caches/clear") {
            val name = call.query("name").takeIf { it.isNotBlank() }
            runInterruptible(Dispatchers.IO) { registry.clear(name) }
            // Answers with a fresh snapshot, so the caller sees the counts as they stand after the
            // clear.
            call.json(caches())
        }
    }

    private suspend fun caches() =
        runInterruptible(Dispatchers.IO) {
            CachesResponse(
                caches = registry.reports().map {
                    CacheEntry(it.name, it.kind, it.entries, it.bytes, it.scopes, it.hits, it.loads, it.failures, it.policy)
                },
                filePath = file?.toString(),
                fileBytes = runCatching { disk?.bytes }.getOrNull() ?: 0,
                maxBytes = disk?.maxBytes ?: 0,
            )
        }
}
