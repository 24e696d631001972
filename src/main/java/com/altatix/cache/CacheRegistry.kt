package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path

/** What one cache holds now, and how it keeps it. */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Int = 0,
    val bytes: Long = 0,
    val scopes: Int = 0,
    val hits: Long = 0,
    val loads: Long = 0,
    val failures: Long = 0,
    val policy: String = "",
)

/** Every cache of the program, so they can be listed and cleared in one place. */
class CacheRegistry {
    private class Entry(val describe: () -> CacheReport, val clear: () -> Unit)

    private val caches = LinkedHashMap<String, Entry>()

    fun register(name: String, describe: () -> CacheReport, clear: () -> Unit) {
        synchronized(caches) { caches[name] = Entry(describe, clear) }
    }

    fun reports(): List<CacheReport> = entries().map { (_, entry) -> entry.describe() }

    /** Clears the cache called [name], or every cache when it is null. */
    fun clear(name: String?) = entries().filter { name == null || it.first == name }.forEach { it.second.clear() }

    private fun entries() = synchronized(caches) { caches.map { it.key to it.value } }
}

/** The program's file for data worth keeping between runs, and how large it may grow. */
class DiskCache(val file: Path, val maxBytes: Long = 512L shl 20) {
    val bytes: Long get() = if (Files.exists(file)) Files.size(file) else 0
}
