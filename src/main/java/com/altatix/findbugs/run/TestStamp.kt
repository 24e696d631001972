/*
 * Hashes a test's text with SHA-256 and keeps the first 8 bytes as 16 hex characters. A draft
 * hashes its source, a saved test its file, and a project its files one after another in the order
 * given, so reordering the list changes the stamp.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.engine.TestRef
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** A short hash of a test's text, so the hunt can tell a test that was rewritten between two runs. */
object TestStamp {
    fun of(root: Path, test: TestRef): String {
        val digest = MessageDigest.getInstance("SHA-256")
        when (test) {
            is TestRef.Draft -> digest.update(test.source.toByteArray())
            is TestRef.Saved -> update(digest, root.resolve(test.path))
            is TestRef.Project -> test.files.forEach { update(digest, root.resolve(it)) }
        }
        // Each byte is formatted as two lowercase hex digits, giving 16 characters in all.
        return digest.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    // A file that is gone counts by its name, so its stamp still differs from the file's.
    private fun update(digest: MessageDigest, file: Path) =
        digest.update(if (Files.isRegularFile(file)) Files.readAllBytes(file) else file.toString().toByteArray())
}
