/*
 * Finds text and names across the open folder's code, and turns renames and replacements into
 * plans kept as JSON, which apply writes through the writer and undo reverses. Buffers passed in
 * by path take the place of files on disk wherever text is read. A plan holds each file's full
 * text after the change and the version it was made from; applying it records the writer's edit
 * ids in a set, so undo can reverse them newest first.
 */
package com.altatix.refactor

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.FindTextResponse
import com.altatix.client.response.PlannedFile
import com.altatix.client.response.PrepareRenameResponse
import com.altatix.client.response.RefactorPlan
import com.altatix.client.response.RefactorSet
import com.altatix.client.response.TextMatch
import com.altatix.codewriter.CodeWriter
import com.altatix.navigation.CodeText
import com.altatix.navigation.NavigationException
import com.altatix.navigation.NavigationManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames and replaces across the open folder in two steps: a plan that can be looked at, then an
 * apply that writes every file through the [writer], so the set of edits can be undone together.
 * Plans and sets are kept as JSON under [dir].
 */
class RefactorManager(
    private val dir: Path,
    private val navigation: NavigationManager,
    private val writer: CodeWriter,
) {
    /**
     * A getter, so every use goes through navigation's current code.
     */
    private val code get() = navigation.code
    private val store = JsonFiles(dir)

    suspend fun prepareRename(request: PrepareRenameRequest): PrepareRenameResponse {
        // The word under the caret, taken from the buffer when one is sent; a navigation refusal
        // becomes a refusal with a hint.
        val word = wordAt(request.file, request.line, request.character, request.text)
        if (word.name in KEYWORDS) throw RefactorException(422, "${word.name} is a keyword.", "place the caret on a name of your code")
        // Only the requested file's buffer takes the place of its disk text here; every other file
        // is read as it is.
        val found = occurrences(word.name, request.text?.let { mapOf(request.file to it) }.orEmpty())
        // Reports all occurrences across files and the number of files that have any.
        return PrepareRenameResponse(word.name, request.file, word.line, word.start, word.end, found.sumOf { it.second.size }, found.size)
    }

    suspend fun rename(request: RenameRequest): RefactorPlan {
        val word = wordAt(request.file, request.line, request.character, request.buffers[request.file])
        val name = request.newName.trim()
        // A new name must be letters, digits, _ or $, not starting with a digit, and not one of
        // the listed keywords.
        if (!NAME.matches(name) || name in KEYWORDS) throw RefactorException(400, "$name is not a name.", "use letters, digits and _")
        if (name == word.name) throw RefactorException(400, "The name is ${word.name} already.")
        val found = occurrences(word.name, request.buffers)
        // A name already used in a file being renamed would be taken by the renamed one.
        found.firstOrNull { (path, _) -> CodeText.occurrences(code.text(path, request.buffers), name).isNotEmpty() }?.let { (path, _) ->
            throw RefactorException(409, "$path already uses $name.", "choose another name")
        }
        // Each occurrence becomes a change as long as the old word, whose preview is the new name.
        return keep("Rename ${word.name} to $name", found.map { (path, words) ->
            path to words.map { TextMatch(path, it.line, it.start, it.end - it.start, name) }
        }, request.buffers)
    }

    suspend fun replace(request: ReplaceRequest): RefactorPlan {
        // The request's own limit is replaced by 100000, so the plan covers every match up to that
        // cap.
        val matches = findText(request.find.copy(limit = MAX_REPLACED)).matches
        val pattern = pattern(request.find)
        return keep("Replace ${request.find.query}", matches.groupBy { it.file }.map { (path, list) ->
            path to list.map { m ->
                // A regex replacement may name groups ($1) of its own match.
                val row = code.text(path, request.find.buffers).lines()[m.line - 1]
                // With a regex the match is found again from its column and rewritten on its own,
                // so $1 refers to that match's groups: pattern (\w+)Id with replacement $1Key
                // turns userId into userKey.
                val with = if (request.find.regex) pattern.find(row, m.character)!!.let { pattern.replace(it.value, request.replace) } else request.replace
                m.copy(preview = with)
            }
        }.toList(), request.find.buffers)
    }

    suspend fun findText(request: FindTextRequest): FindTextResponse {
        // An empty query is refused with 400 before any pattern is built.
        if (request.query.isEmpty()) throw RefactorException(400, "Say what to look for.")
        val pattern = pattern(request)
        // Scans every line lazily and stops after limit + 1 matches; empty matches are dropped,
        // lines count from 1 and columns from 0.
        val matches = code.all(request.buffers, request.folder).asSequence().flatMap { (path, text) ->
            text.lines().asSequence().flatMapIndexed { at, row ->
                pattern.findAll(row).filter { it.value.isNotEmpty() }.map { TextMatch(path, at + 1, it.range.first, it.value.length, row.trim()) }
            }
        }.take(request.limit + 1).toList()
        // At most limit matches are returned, and the flag is set when one more was found.
        return FindTextResponse(request.query, matches.take(request.limit), matches.size > request.limit)
    }

    suspend fun plan(id: String): RefactorPlan = read("plans", id, RefactorPlan::class.java)

    /** Writes the plan's files; one that changed since the plan was made is refused by the writer. */
    suspend fun apply(id: String, request: ApplyPlanRequest): RefactorSet {
        val plan = plan(id)
        // A null file list applies the whole plan; otherwise only the listed paths.
        val files = plan.files.filter { request.files == null || it.path in request.files }
        if (files.isEmpty()) throw RefactorException(400, "The plan has none of those files.")
        val edits = mutableListOf<String>()
        try {
            // Edit ids are collected in write order, so a failure can undo exactly the files
            // written so far.
            for (file in files) edits += writer.save(file.path, file.after, file.version).id
        } catch (e: Exception) {
            // A plan is applied whole or not at all.
            edits.asReversed().forEach { runCatching { writer.undo(it) } }
            // After the rollback the original error is rethrown; an undo that fails during the
            // rollback is ignored.
            throw e
        }
        // The set keeps the edit ids in write order and the paths applied, under sets/<id>.json.
        return RefactorSet(UUID.randomUUID().toString(), plan.id, edits, files.map { it.path }).also { write("sets", it.id, it) }
    }

    suspend fun undo(id: String): RefactorSet {
        val set = read("sets", id, RefactorSet::class.java)
        // A set is undone at most once: its edits are undone newest first, then it is saved with
        // undone set.
        if (set.undone) throw RefactorException(409, "That change is undone already.")
        set.edits.asReversed().forEach { writer.undo(it) }
        return set.copy(undone = true).also { write("sets", it.id, it) }
    }

    private suspend fun wordAt(file: String, line: Int, character: Int, text: String?) = try {
        navigation.word(file, line, character, text)
    } catch (e: NavigationException) {
        throw RefactorException(e.status, e.message, "place the caret on the name")
    }

    /**
     * Every file of the code, buffers in place of disk, that has the name at least once, with
     * where it occurs.
     */
    private suspend fun occurrences(name: String, buffers: Map<String, String>) =
        code.all(buffers).map { (path, text) -> path to CodeText.occurrences(text, name) }.filter { it.second.isNotEmpty() }

    /** Makes and keeps a plan; each change's preview holds the text that replaces it. */
    private suspend fun keep(title: String, changes: List<Pair<String, List<TextMatch>>>, buffers: Map<String, String>): RefactorPlan {
        // No occurrences or matches means no plan, and 404.
        if (changes.isEmpty()) throw RefactorException(404, "Nothing to change was found.")
        val files = changes.map { (path, list) ->
            val lines = code.text(path, buffers).lines().toMutableList()
            // From the end of each line, so earlier columns stay where they were.
            list.sortedWith(compareBy<TextMatch> { it.line }.thenByDescending { it.character }).forEach { m ->
                lines[m.line - 1] = lines[m.line - 1].replaceRange(m.character, m.character + m.length, m.preview)
            }
            // The version is read from the writer at planning time and handed back on apply.
            PlannedFile(path, writer.read(path).version, list, lines.joinToString("\n"))
        }
        // Plans are kept under plans/<id>.json with a random UUID and the time they were made, in
        // milliseconds.
        return RefactorPlan(UUID.randomUUID().toString(), title, System.currentTimeMillis(), files).also { write("plans", it.id, it) }
    }

    private fun pattern(request: FindTextRequest): Regex {
        // Plain queries are escaped, so characters like . and ( match only themselves.
        val body = if (request.regex) request.query else Regex.escape(request.query)
        // Whole word means no word character or $ right before or after: with query id, userId is
        // skipped and the id in (id) is found.
        val whole = if (request.wholeWord) "(?<![\\w$])(?:$body)(?![\\w$])" else body
        return try {
            if (request.matchCase) Regex(whole) else Regex(whole, RegexOption.IGNORE_CASE)
        } catch (e: IllegalArgumentException) {
            // Only the first line of the regex error goes into the message.
            throw RefactorException(400, "That is not a regular expression: ${e.message?.lineSequence()?.first()}")
        }
    }

    private suspend fun <T> read(kind: String, id: String, type: Class<T>): T = withContext(Dispatchers.IO) {
        val file = dir.resolve("$kind/$id.json")
        // An id with anything but hex digits and dashes, or with no such file, gives 404 naming a
        // plan or a set.
        if (!ID.matches(id) || !Files.isRegularFile(file)) throw RefactorException(404, "There is no ${kind.dropLast(1)} $id.")
        Json.mapper.readValue(file.toFile(), type)
    }

    private suspend fun write(kind: String, id: String, value: Any) = withContext(Dispatchers.IO) { store.write("$kind/$id.json", value) }

    private companion object {
        val NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")
        /**
         * The most matches a single replace will plan.
         */
        const val MAX_REPLACED = 100_000
        val ID = Regex("[0-9a-f-]+")
        val KEYWORDS = setOf(
            "class", "fun", "val", "var", "if", "else", "for", "while", "return", "when", "is", "in", "object", "interface",
            "public", "private", "protected", "static", "void", "int", "new", "this", "super", "import", "package", "function",
            "const", "let", "def", "true", "false", "null", "extends", "implements", "try", "catch", "throw",
        )
    }
}
