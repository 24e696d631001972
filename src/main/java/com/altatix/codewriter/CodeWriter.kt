/*
 * Edits files of the open folder with version checks. read returns a version that is a hash of the
 * bytes, and save and delete must name it, while replace checks the text it finds. Every change
 * goes through write, which writes atomically through put and keeps a record with the before and
 * after text under edits. write then trims old records and tells changed. undo restores the before
 * text only while the file still holds the after text. One mutex serialises every call that
 * changes a file, and file refuses paths that leave the root.
 */
package com.altatix.codewriter

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Who made an edit. */
enum class Author { USER, ASSISTANT }

/** A file's text and the version a save of it must name. */
data class FileText(val path: String, val text: String, val version: String)

/** One change made through the writer; [version] is the file's version after it, null once deleted. */
data class CodeEdit(val id: String, val path: String, val kind: String, val by: Author, val at: Long, val version: String?, val undone: Boolean = false)

/** An edit with the folder it was made in and the text before and after it, kept so it can be undone. */
data class CodeEditDetail(val edit: CodeEdit, val root: String, val before: String?, val after: String?)

/**
 * Reads and writes the files of the open folder. Every write names the version it was based on or
 * is checked against the text it replaces, so nothing written since is lost, and is kept under
 * [edits] so it can be undone. [changed] hears of each written path.
 */
class CodeWriter(
    private val root: () -> Path?,
    private val edits: Path,
    private val changed: suspend (List<String>) -> Unit = {},
) {
    // Held by every call that changes a file, so no other change through this writer runs between
    // a version check and its write.
    private val lock = Mutex()

    suspend fun read(path: String): FileText = io {
        val file = file(path)
        // Missing paths and directories both give 404.
        if (!Files.isRegularFile(file)) throw CodeWriterException(404, "$path is not in the open folder.")
        val bytes = Files.readAllBytes(file)
        // Only the first 8192 bytes are checked: a zero byte there marks the file as binary, and
        // one after that is not seen.
        if (bytes.take(8192).contains(0.toByte())) throw CodeWriterException(415, "$path is not a text file.")
        FileText(path, bytes.decodeToString(), version(bytes))
    }

    suspend fun save(path: String, text: String, version: String, by: Author = Author.USER): CodeEdit = lock.withLock {
        // current refuses with 409 when the file's version is no longer the named one, and the
        // text it read becomes the record's before.
        write(path, "save", by, current(path, version).text, text)
    }

    suspend fun create(path: String, text: String, by: Author = Author.USER): CodeEdit = lock.withLock {
        // Any existing path is refused, a directory included.
        if (Files.exists(file(path))) throw CodeWriterException(409, "$path is there already.", "open it and save over it")
        write(path, "create", by, null, text)
    }

    /** Writes a picture under [path], or under a numbered name beside it when that is taken; the path used. */
    suspend fun createPicture(path: String, bytes: ByteArray): String = lock.withLock {
        // A dot counts only after the last slash: "a/pic.png" tries "a/pic-2.png" next, while
        // "dir.v2/img" tries "dir.v2/img-2".
        val dot = path.lastIndexOf('.').takeIf { it > path.lastIndexOf('/') } ?: path.length
        val name = generateSequence(1) { it + 1 }.map { if (it == 1) path else path.substring(0, dot) + "-$it" + path.substring(dot) }
            .first { !Files.exists(file(it)) }
        // Pictures are written without an edit record, so they cannot be undone and do not show in
        // recent.
        io { put(file(name), bytes) }
        changed(listOf(name))
        name
    }

    suspend fun delete(path: String, version: String): CodeEdit = lock.withLock {
        // Deletes are always recorded as the user's.
        write(path, "delete", Author.USER, current(path, version).text, null)
    }

    /** Replaces the one place [path] holds [find]; refused when it holds it nowhere or more than once. */
    suspend fun replace(path: String, find: String, replace: String, by: Author = Author.USER): CodeEdit = lock.withLock {
        val text = read(path).text
        // An empty find counts as not found, since indexOf("") would match at 0.
        val at = if (find.isEmpty()) -1 else text.indexOf(find)
        if (at < 0) throw CodeWriterException(409, "$path no longer has the text to replace.")
        // The second search starts one past the first match, so overlapping matches count: "aa" in
        // "aaa" matches at 0 and 1 and is refused.
        if (text.indexOf(find, at + 1) >= 0) throw CodeWriterException(409, "$path has the text to replace more than once.", "give more of the text around it")
        write(path, "replace", by, text, text.replaceRange(at, at + find.length, replace))
    }

    /** Puts the file back as it was before edit [id], if nothing changed it since. */
    suspend fun undo(id: String): CodeEdit = lock.withLock {
        val kept = detail(id)
        if (kept.edit.undone) throw CodeWriterException(409, "That edit is undone already.")
        // Resolved against the folder the edit was made in, which need not be the open one.
        val file = Path.of(kept.root).resolve(kept.edit.path)
        // A missing file reads as null, which equals a delete's after, so a deleted file can be
        // brought back.
        val now = io { if (Files.isRegularFile(file)) Files.readString(file) else null }
        if (now != kept.after) throw CodeWriterException(409, "${kept.edit.path} changed after that edit, so it was not undone.")
        io {
            // A null before means the edit created the file, so undoing it deletes it.
            if (kept.before == null) Files.deleteIfExists(file) else put(file, kept.before.toByteArray())
            // The record is rewritten as undone, so a second undo of it is refused.
            keep(kept.copy(edit = kept.edit.copy(undone = true)))
        }
        // Listeners only hear of the path when the edit's folder is the one open now.
        if (root() == Path.of(kept.root)) changed(listOf(kept.edit.path))
        kept.edit.copy(undone = true)
    }

    suspend fun detail(id: String): CodeEditDetail = io {
        val file = edits.resolve("$id.json")
        // Ids are limited to lowercase letters, digits and dashes, so a slash or dot in one is
        // refused before anything is read.
        if (!ID.matches(id) || !Files.isRegularFile(file)) throw CodeWriterException(404, "There is no edit $id.")
        Json.mapper.readValue(file.toFile(), CodeEditDetail::class.java)
    }

    /** The newest edits made in the open folder, newest first. */
    suspend fun recent(limit: Int): List<CodeEdit> = io {
        // No open folder gives an empty list.
        val folder = root()?.toString() ?: return@io emptyList()
        // Names sort by their time prefix, so reversing puts the newest first. Records that fail
        // to parse are skipped, and the lazy sequence stops reading files once limit edits of this
        // folder are found.
        names().reversed().asSequence().mapNotNull { runCatching { Json.mapper.readValue(edits.resolve(it).toFile(), CodeEditDetail::class.java) }.getOrNull() }
            .filter { it.root == folder }.map { it.edit }.take(limit.coerceAtLeast(0)).toList()
    }

    private suspend fun current(path: String, version: String): FileText = read(path).also {
        if (it.version != version) throw CodeWriterException(409, "$path changed since it was read.", "read it again and make the change on the new text")
    }

    private suspend fun write(path: String, kind: String, by: Author, before: String?, after: String?): CodeEdit {
        val file = file(path)
        // A null after means a delete, which has no bytes and no version.
        val bytes = after?.toByteArray()
        // Ids begin with the time, so their order is the order of the edits.
        val edit = CodeEdit("%013d-%s".format(System.currentTimeMillis(), UUID.randomUUID().toString().take(8)), path, kind, by,
            System.currentTimeMillis(), bytes?.let(::version))
        io {
            if (bytes == null) Files.deleteIfExists(file) else put(file, bytes)
            // The record stores the root open at write time, which undo resolves against and
            // recent filters by.
            keep(CodeEditDetail(edit, root().toString(), before, after))
            // Only the newest KEPT records stay: with 503 names, the three oldest are deleted.
            names().dropLast(KEPT).forEach { Files.deleteIfExists(edits.resolve(it)) }
        }
        changed(listOf(path))
        return edit
    }

    private fun keep(detail: CodeEditDetail) = put(edits.resolve("${detail.edit.id}.json"), Json.mapper.writeValueAsBytes(detail))

    private fun names(): List<String> =
        if (!Files.isDirectory(edits)) emptyList() else Files.list(edits).use { list -> list.map { it.name }.filter { it.endsWith(".json") }.sorted().toList() }

    private fun file(path: String): Path {
        // With no folder open, every path is refused with 409.
        val root = root() ?: throw CodeWriterException(409, "No folder is open.", "open a folder first")
        // Leading slashes are trimmed so the path is taken from the root. normalize folds "..", so
        // "../x" lands outside the root and the check below refuses it, as it does "", "." and the
        // root itself.
        val file = root.resolve(path.trimStart('/')).normalize()
        if (path.isBlank() || !file.startsWith(root) || file == root) throw CodeWriterException(400, "$path is not a file of the open folder.")
        return file
    }

    /** Written beside the file and moved over it, so no reader sees half of it. */
    private fun put(file: Path, bytes: ByteArray) {
        // Missing parent folders are made, so create can place a file in a new folder.
        Files.createDirectories(file.parent)
        // The temp file is in the target's folder so the move stays on one file system and can be
        // atomic.
        val temp = Files.createTempFile(file.parent, ".wtfcode-", ".tmp")
        Files.write(temp, bytes)
        // A script saved over stays runnable.
        if (Files.exists(file)) runCatching { Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(file)) }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private companion object {
        const val KEPT = 500
        val ID = Regex("[0-9a-z-]+")

        /**
         * The version is the first 16 bytes of the SHA-256 digest, written as 32 hex characters.
         */
        fun version(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).take(16).joinToString("") { "%02x".format(it) }
    }
}
