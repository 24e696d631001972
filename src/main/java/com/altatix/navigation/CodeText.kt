/*
 * Reads the code files of the open folder and finds identifiers in their text line by line. text
 * prefers an editor buffer keyed by path over the disk. all filters the index's paths by extension
 * and folder prefix. wordAt and occurrences work on plain strings, so callers pass them text
 * obtained from text or all.
 */
package com.altatix.navigation

import com.altatix.workspace.WorkspaceManager

/** A name in a text: at [line] (from 1), characters [start] until [end] (from 0). */
data class Word(val name: String, val line: Int, val start: Int, val end: Int)

/** The texts of the open folder's code files, the editor's unsaved [buffers] before the disk. */
class CodeText(private val workspace: WorkspaceManager) {
    /**
     * A buffer is used even when it is empty; only a path absent from the map reads the disk.
     */
    suspend fun text(path: String, buffers: Map<String, String> = emptyMap()): String =
        buffers[path] ?: workspace.file(path).decodeToString()

    /** Every code file of the folder with its text; files that cannot be read are left out. */
    suspend fun all(buffers: Map<String, String> = emptyMap(), folder: String = ""): List<Pair<String, String>> =
        workspace.index.files.keys.sorted()
            .filter { isCode(it) && (folder.isEmpty() || it.startsWith(folder.trimEnd('/') + "/")) }
            .mapNotNull { path -> runCatching { path to text(path, buffers) }.getOrNull() }

    companion object {
        private val NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")
        val CODE = setOf(
            "kt", "kts", "java", "ts", "tsx", "js", "jsx", "mjs", "cjs", "py", "go", "rs", "c", "h", "cc", "cpp", "hpp",
            "cs", "rb", "php", "swift", "scala", "groovy", "sh",
        )

        /**
         * Takes the text after the last dot and lowercases it, so Main.KT counts as code. A path
         * with no dot gives an empty extension, which is not in CODE.
         */
        fun isCode(path: String) = path.substringAfterLast('.', "").lowercase() in CODE

        /** The name at [line]:[character], also when the caret stands just after it. */
        fun wordAt(text: String, line: Int, character: Int): Word? {
            // line counts from 1; a line past the end gives null rather than an error.
            val row = text.lines().getOrNull(line - 1) ?: return null
            // The range is widened by one so a caret just after a name still finds it. In
            // foo(bar), character 3 (the parenthesis) yields foo with start 0 and end 3.
            return NAME.findAll(row).firstOrNull { character in it.range.first..it.range.last + 1 }
                ?.let { Word(it.value, line, it.range.first, it.range.last + 1) }
        }

        /** The places [name] stands as a whole word in [text]. */
        fun occurrences(text: String, name: String): List<Word> {
            // Lookarounds are used instead of \b because $ counts as part of a name here: in a$b
            // the name a is not matched.
            val pattern = Regex("(?<![A-Za-z0-9_$])" + Regex.escape(name) + "(?![A-Za-z0-9_$])")
            // Lines are numbered from 1 and columns from 0, as in Word.
            return text.lines().flatMapIndexed { at, row -> pattern.findAll(row).map { Word(name, at + 1, it.range.first, it.range.last + 1) }.toList() }
        }
    }
}
