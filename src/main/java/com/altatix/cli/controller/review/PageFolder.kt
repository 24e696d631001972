package com.altatix.cli.controller.review

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The folder change pages land in.
 *
 * `Downloads` under the home directory when it exists and is writable; otherwise the pages go to
 * `pages` in the app's own data folder.
 */
class PageFolder internal constructor(
    private val folder: Path,
) {
    /** Write a change page almost-atomically and return the file it landed in. */
    fun write(name: String, html: ByteArray): Path {
        Files.createDirectories(folder)
        val file = folder.resolve(fileName(name))
        // Write beside the real name, then move it into place, so no half-written page is ever
        // visible under the real name.
        val part = Files.createTempFile(folder, ".page-", ".part")
        try {
            Files.write(part, html)
            // A later page with the same slug overwrites the earlier one.
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the part file is gone, so this only clears one left by a
            // failed write or move.
            Files.deleteIfExists(part)
        }
        return file
    }

    companion object {
        /** The folder a page is written to, given the data folder and the home directory. */
        fun of(dataDir: Path, home: String? = System.getProperty("user.home")): PageFolder {
            // A blank or missing home, or an unusable Downloads, falls back to the data folder.
            val downloads = home?.takeIf { it.isNotBlank() }?.let { Path.of(it, "Downloads") }
                ?.takeIf { Files.isDirectory(it) && Files.isWritable(it) }
            return PageFolder(downloads ?: dataDir.resolve("pages"))
        }

        /**
         * The file a change page is named after: the name folded to a name-safe slug of at most
         * [MAX_NAME] characters, or `change` when nothing is left of it.
         */
        fun fileName(name: String): String {
            // Runs of unsafe characters become one dash; trimming again after take drops a dash or
            // dot left at the cut. "Fix: login/bug!" gives "Fix-login-bug".
            val slug = name.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-', '.').take(MAX_NAME)
                .trim('-', '.')
            return "${slug.ifEmpty { "change" }}.html"
        }

        // Longest slug a page file name keeps.
        private const val MAX_NAME = 120
    }
}
