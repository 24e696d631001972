/*
 * Collects named caches behind describe and clear callbacks, and provides a disk cache made of
 * spaces that hold one file per key. CacheRegistry keeps callbacks in insertion order and copies
 * them out under its lock, so reports and clear run the callbacks without holding it. DiskCache
 * reports and clears every regular file under its spaces folder. Each DiskSpace writes a file
 * through a temporary file and a move.
 */
package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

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
        /**
         * Registering a name again replaces its callbacks but keeps its first position, as
         * LinkedHashMap does on re-insertion.
         */
        synchronized(caches) { caches[name] = Entry(describe, clear) }
    }

    fun reports(): List<CacheReport> = entries().map { (_, entry) -> entry.describe() }

    /** Clears the cache called [name], or every cache when it is null. */
    fun clear(name: String?) = entries().filter { name == null || it.first == name }.forEach { it.second.clear() }

    /**
     * A snapshot copied under the lock, so a callback that registers another cache does not
     * disturb the iteration.
     */
    private fun entries() = synchronized(caches) { caches.map { it.key to it.value } }
}

/** The program's file for data worth keeping between runs, and how large it may grow. */
class DiskCache(val file: Path, val maxBytes: Long = 512L shl 20) {
    // What is kept lies in the spaces' folder beside the cache file.
    private val spaces = file.resolveSibling("${file.fileName}.spaces")
    /**
     * Walks the spaces folder on every read, summing the length of each regular file.
     */
    val bytes: Long get() = kept().sumOf { it.toFile().length() }

    /** The part of the cache kept under [name], in a folder beside the cache file. */
    fun space(name: String) = DiskSpace(spaces.resolve(name))

    /** Lists the kept files among [registry]'s caches; clearing empties the spaces. */
    fun register(registry: CacheRegistry) = registry.register("Disk cache", {
        // Clearing deletes the files but leaves the space folders in place.
        CacheReport("Disk cache", "disk", kept().size, bytes, policy = "kept between runs")
    }) { kept().forEach(Files::deleteIfExists) }

    private fun kept(): List<Path> =
        if (!Files.isDirectory(spaces)) emptyList() else Files.walk(spaces).use { it.filter(Files::isRegularFile).toList() }
}

/** One part of the disk cache: a text per key, each in its own file, written whole. */
class DiskSpace(val dir: Path) {
    /**
     * A key never written reads as null; each key maps to the 64 hex characters of its SHA-256, so
     * even a key with slashes becomes one flat name in dir.
     */
    fun read(key: String): String? = file(key).takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) }

    fun write(key: String, text: String) {
        // The space folder may not exist before its first write.
        Files.createDirectories(dir)
        // Written aside and moved in, so a reader never sees half a file.
        val temp = Files.createTempFile(dir, "write-", ".tmp")
        Files.writeString(temp, text)
        // The temporary file sits in the same folder as the target, so the atomic move stays on
        // one file system.
        Files.move(temp, file(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // Keys such as folder paths are hashed into plain file names.
    private fun file(key: String): Path = dir.resolve(
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) },
    )
}
