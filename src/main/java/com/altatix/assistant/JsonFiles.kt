/*
 * Keeps named JSON files under one folder. A read falls back to the caller's default when the file
 * is absent. A write serialises through the shared Json mapper into a temporary sibling, which is
 * then moved over the target. list names the .json files in one subfolder.
 */
package com.altatix.assistant

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import tools.jackson.core.type.TypeReference

/** JSON files under one folder, each written whole to a temporary file and moved into place. */
internal class JsonFiles(val dir: Path) {
    fun <T> read(name: String, type: TypeReference<T>, missing: () -> T): T {
        val file = dir.resolve(name)
        return if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), type) else missing()
    }

    /** Writes [value] as [name]; a [secret] file is readable by its owner alone. */
    fun write(name: String, value: Any, secret: Boolean = false) {
        val file = dir.resolve(name)
        Files.createDirectories(file.parent)
        // The temporary file sits in the target's own folder, so the move stays on one file system
        // and can be atomic: readers see the old file or the new one, never half of either.
        val temp = Files.createTempFile(file.parent, ".${file.fileName}", ".tmp")
        try {
            if (secret) Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"))
            Files.write(temp, Json.mapper.writeValueAsBytes(value))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp)
        }
    }

    fun delete(name: String) = Files.deleteIfExists(dir.resolve(name))

    fun list(folder: String): List<String> {
        val sub = dir.resolve(folder)
        if (!Files.isDirectory(sub)) return emptyList()
        return Files.list(sub).use { files -> files.map { it.fileName.toString() }.filter { it.endsWith(".json") }.toList() }
    }
}
