/*
 * Keeps the installed license as one JSON file and serialises updates with an OS file lock on
 * license.lock across processes. read returns a default InstalledLicense when the file is absent
 * or cannot be parsed. save checks expected under that lock, writes an owner-only temporary file
 * and moves it atomically over the old one.
 */
package com.altatix.cli.license

import com.altatix.client.Json
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/** Private JSON storage with cross-process locking for installed license state. */
internal class LicenseStorage(private val directory: Path) {
  private val file = directory.resolve("license-session.json")

  fun read(): InstalledLicense {
    val contents = try {
      Files.readString(file)
    } catch (_: NoSuchFileException) {
      return InstalledLicense()
    }
    return runCatching {
      // Corrupt content is treated as no license rather than as an error.
      Json.mapper.readValue(contents, InstalledLicense::class.java)
    }.getOrDefault(InstalledLicense())
  }

  /** Writes under the lock; when [expected] is given, only if the stored license still equals it. */
  fun save(value: InstalledLicense, expected: InstalledLicense? = null): Boolean {
    Files.createDirectories(directory)
    val lock = directory.resolve("license.lock")
    // The lock file is created if absent and is never deleted.
    FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
      channel.lock().use {
        // The check runs inside the lock, so no other save can write between the compare and the
        // move; a missing file matches an expected InstalledLicense().
        if (expected != null && read() != expected) return false
        val temp = Files.createTempFile(directory, "license-", ".tmp")
        try {
          if (directory.fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"))
          }
          Files.writeString(temp, Json.write(value))
          Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
          Files.deleteIfExists(temp)
        }
      }
    }
    return true
  }
}
