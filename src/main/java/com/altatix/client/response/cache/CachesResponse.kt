/*
 * Values of the cache view: each cache's size and counts, plus a nullable file path with its byte
 * size and a byte maximum.
 */
package com.altatix.client.response.cache

data class CacheEntry(
    val name: String,
    val kind: String,
    val entries: Int,
    val bytes: Long,
    val scopes: Int,
    val hits: Long,
    val loads: Long,
    val failures: Long,
    val policy: String,
)

data class CachesResponse(val caches: List<CacheEntry>, val filePath: String?, val fileBytes: Long, val maxBytes: Long)
