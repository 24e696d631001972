/*
 * Keeps JSON files under a data folder: a file name per project, typed reads that give null or an
 * empty list when the file is absent, and writes that replace a file whole. Callers hold the
 * shared lock around each read-modify-write.
 */
package com.altatix.findbugs

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** The JSON files Find Bugs keeps under its data folder, one per project where they are per project. */
internal object Stored {
    /** One lock for every read-modify-write, so two writers in one process never interleave. */
    val lock = Any()

    /** A file name for a project: its folder name and a hash of its whole path. */
    fun key(root: Path): String {
        // The first 6 bytes of the path's SHA-256 give 12 hex characters, so two folders with the
        // same name but different paths get different keys.
        val hash = MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        // Characters other than letters, digits, dot, underscore and dash become underscores, and
        // the name is cut to 40 characters; a path with no file name is called "root".
        return (root.fileName?.toString()?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.take(40) ?: "root") + "-" + hash + ".json"
    }

    fun <T> read(file: Path, type: Class<T>): T? =
        if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), type) else null

    fun <T> readList(file: Path, type: Class<T>): List<T> =
        if (Files.isRegularFile(file)) Json.mapper.readerForListOf(type).readValue(file.toFile()) else emptyList()

    /** Written beside the target and moved over it, so a reader never sees half a file. */
    fun write(file: Path, value: Any?) {
        Files.createDirectories(file.parent)
        // The temp file sits in the target's folder, so the move stays on one filesystem and can
        // be atomic.
        val temp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        Files.writeString(temp, Json.write(value))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
