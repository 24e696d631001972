/*
 * Finds or installs the Maestro CLI. distribution prefers the copy under dir, then the first
 * executable maestro in a PATH folder. install downloads the latest release zip from the host
 * given by releases(), through fetch's .part file. It then unpacks the zip into dir, deletes it
 * and returns the executable. The work runs on the IO dispatcher, so a cancellation interrupts the
 * blocking steps.
 */
package com.altatix.mobilepilot

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** How far a download has come; [total] is null when the host does not say. */
data class InstallProgress(val done: Long, val total: Long?)

/** The Maestro CLI the app installs into [dir], else the one on PATH. */
class MaestroInstall(private val dir: Path, private val env: Map<String, String> = System.getenv()) {
    /** The `maestro` command to run flows with; null when there is none. */
    val distribution: Path?
        get() = dir.resolve("maestro/bin/maestro").takeIf(Files::isExecutable)
            ?: env["PATH"].orEmpty().split(':').filter(String::isNotEmpty).map { Path.of(it, "maestro") }.firstOrNull(Files::isExecutable)

    /** Downloads Maestro's release and unpacks it into [dir]; returns the command. */
    suspend fun install(progress: (InstallProgress) -> Unit): Path = runInterruptible(Dispatchers.IO) {
        // The zip is downloaded inside dir, which is created first.
        val zip = Files.createDirectories(dir).resolve("maestro.zip")
        fetch(releases(env) + "/mobile-dev-inc/maestro/releases/latest/download/maestro.zip", zip, progress)
        ZipInputStream(Files.newInputStream(zip)).use { entries ->
            while (true) {
                val entry = entries.nextEntry ?: break
                // normalize folds .. segments, so the startsWith check below sees the real target.
                val target = dir.resolve(entry.name).normalize()
                // An entry that climbs out of the folder is not written.
                if (!target.startsWith(dir)) continue
                if (entry.isDirectory) Files.createDirectories(target)
                else Files.createDirectories(target.parent).also { Files.copy(entries, target, StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        // The zip is removed only after a complete unpack; an earlier failure leaves it in place.
        Files.delete(zip)
        // The owner's execute bit is set, since the zip stream does not carry file modes over.
        dir.resolve("maestro/bin/maestro").also { it.toFile().setExecutable(true, true) }.takeIf(Files::isExecutable)
            ?: throw IOException("The Maestro download holds no maestro/bin/maestro.")
    }
}

/** Where release downloads come from: GitHub, unless WTFCODE_RELEASES names another host. */
internal fun releases(env: Map<String, String> = System.getenv()): String =
    env["WTFCODE_RELEASES"]?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://github.com"

/** Downloads [url] to [target] through a file beside it, telling [progress] after each 64 KiB. */
internal fun fetch(url: String, target: Path, progress: (InstallProgress) -> Unit) {
    // Connecting may take up to 10 s, and each read may wait up to 60 s.
    val connection = URI.create(url).toURL().openConnection().apply { connectTimeout = 10_000; readTimeout = 60_000 }
    // An unknown length, reported as -1, becomes null.
    val total = connection.contentLengthLong.takeIf { it >= 0 }
    val part = target.resolveSibling(target.fileName.toString() + ".part")
    connection.getInputStream().use { input ->
        Files.newOutputStream(part).use { output ->
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            // A first report at 0 is sent before any bytes arrive.
            progress(InstallProgress(0, total))
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                done += read
                // A report follows every read, and a read may return less than the full 64 KiB.
                progress(InstallProgress(done, total))
            }
        }
    }
    // The target is replaced only after the whole body is written, so an interrupted download
    // never leaves a partial target.
    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
}
