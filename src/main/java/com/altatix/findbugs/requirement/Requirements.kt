/*
 * Keeps each folder's requirements as one JSON list, either a path inside the folder or pasted
 * text. A file entry is stored with empty text and its text is read from disk on every list, so
 * edits to the file show without re-adding it. Every write re-reads the list inside Stored.lock,
 * and an added entry is returned as list gives it back.
 */
package com.altatix.findbugs.requirement

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.Stored
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** What the person says the app is meant to do: a file of the folder (read afresh each time) or pasted text. */
data class Requirement(val id: String = "", val title: String = "", val file: String? = null, val text: String = "", val addedAt: Long = 0)

/** Each folder's requirements, in `<data>/requirements/<folder key>.json`. */
class Requirements(private val data: Path) {
    fun list(root: Path): List<Requirement> = Stored.readList(file(root), Requirement::class.java).map { kept ->
        val source = kept.file?.let(root::resolve) ?: return@map kept
        // A file that is gone or unreadable yields empty text instead of an error, so one broken
        // entry never hides the others.
        kept.copy(text = runCatching { Files.readString(source) }.getOrDefault(""))
    }

    fun addFile(root: Path, path: String, title: String?): Requirement {
        val source = root.resolve(path).normalize()
        // The path is normalized before startsWith, so a path whose '..' parts leave the folder
        // fails here with the same 404 as a missing file.
        if (!source.startsWith(root) || !Files.isRegularFile(source)) throw FindBugsException(404, "No file $path in the folder.")
        // The title defaults to the file name, and the stored path is relative to root, so it is
        // resolved afresh on each list.
        return added(root, Requirement(UUID.randomUUID().toString(), title ?: source.fileName.toString(), root.relativize(source).toString(), addedAt = System.currentTimeMillis()))
    }

    fun addText(root: Path, text: String, title: String?): Requirement {
        if (text.isBlank()) throw FindBugsException(400, "A requirement needs its text.")
        // With no title, the first line's first 80 characters name it; isBlank above guarantees
        // there is at least one line.
        return added(root, Requirement(UUID.randomUUID().toString(), title ?: text.lineSequence().first().take(80), null, text, System.currentTimeMillis()))
    }

    fun remove(root: Path, id: String): Boolean = synchronized(Stored.lock) {
        val kept = Stored.readList(file(root), Requirement::class.java)
        // The file is rewritten even when nothing matched; the result says whether the id was
        // there.
        Stored.write(file(root), kept.filter { it.id != id })
        kept.any { it.id == id }
    }

    private fun added(root: Path, requirement: Requirement): Requirement = synchronized(Stored.lock) {
        // File entries are saved with empty text so their text lives only in the file.
        Stored.write(file(root), Stored.readList(file(root), Requirement::class.java) + requirement.copy(text = if (requirement.file != null) "" else requirement.text))
        // The new entry is the last one stored, so last() gives it back with a file's text already
        // filled in.
        list(root).last()
    }

    private fun file(root: Path): Path = data.resolve("requirements").resolve(Stored.key(root))
}
