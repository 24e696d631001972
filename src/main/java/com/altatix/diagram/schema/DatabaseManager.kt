/*
 * Builds table diagrams by replaying a schema folder's SQL files through a small statement
 * interpreter. Schema keeps tables keyed by lower-cased name in creation order, applies CREATE,
 * DROP and ALTER statements one by one, and records in touched every table they name. diagram
 * replays the files in name order; migration does the same with one file's text swapped in or
 * added, then replays that text alone for its touched tables.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.MigrationPicture
import com.altatix.client.response.TableBox
import com.altatix.client.response.TableColumn
import com.altatix.client.response.TableReference
import com.altatix.diagram.filesIn
import com.altatix.diagram.foldersWith
import com.altatix.diagram.nearestRoot
import com.altatix.diagram.text
import com.altatix.workspace.WorkspaceManager

/**
 * SQL schemas of the workspace: a folder holding .sql files is a schema root, and its files,
 * applied in name order as migrations are, give its tables.
 */
class DatabaseManager(private val workspace: WorkspaceManager) {
    fun roots(): List<String> = workspace.foldersWith(".sql")

    fun rootFor(file: String): String? = nearestRoot(roots(), file)

    /** The schema with [text] in place of [path] (or added after the rest), and the tables it touches. */
    fun migration(path: String, text: String): MigrationPicture? {
        val root = rootFor(path) ?: return null
        // The edited path sorts in by name, so a new 003_x.sql is applied after 001 and 002 but
        // before any 004.
        val files = (workspace.filesIn(root, ".sql") + path.trim('/')).distinct().sorted()
        val schema = Schema()
        files.forEach { schema.apply(it, if (it == path.trim('/')) text else workspace.text(it)) }
        // Touched comes from the migration alone, so tables it never names are not listed.
        val touched = Schema().also { it.apply(path, text) }.touched
        return MigrationPicture(root, path, touched.toList(), schema.diagram(root, files))
    }

    fun diagram(root: String): DatabaseDiagram? {
        val files = workspace.filesIn(root, ".sql").ifEmpty { return null }
        val schema = Schema()
        files.forEach { schema.apply(it, workspace.text(it)) }
        return schema.diagram(root.trim('/'), files)
    }

    /** Tables as the statements so far leave them. */
    private class Schema {
        class Table(val name: String, val file: String) {
            /**
             * Columns keep definition order; each PRIMARY KEY seen replaces the whole key.
             */
            val columns = linkedMapOf<String, TableColumn>()
            var key = listOf<String>()
            val references = mutableListOf<TableReference>()
        }

        val tables = linkedMapOf<String, Table>()
        val touched = linkedSetOf<String>()

        fun diagram(root: String, files: List<String>) = DatabaseDiagram(
            root, files,
            tables.values.map { TableBox(it.name, it.file, it.columns.values.toList(), it.key) },
            // A reference is kept only while the table it points at stands.
            tables.values.flatMap { it.references }.filter { it.to.lowercase() in tables },
        )

        fun apply(file: String, sql: String) {
            // Comments are blanked, then statements are split at every ';' with whitespace
            // collapsed to single spaces, which the word splits below rely on.
            val plain = sql.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), " ").replace(Regex("--[^\n]*"), " ")
            plain.split(';').map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }.forEach { statement(file, it) }
        }

        private fun statement(file: String, s: String) {
            CREATE.find(s)?.let { m ->
                val table = Table(name(m.groupValues[1]), file)
                // A repeated CREATE replaces the earlier table along with its columns and
                // references.
                tables[table.name.lowercase()] = table
                touched += table.name
                // The column list ends at the last ')', so table options after it are left out.
                parts(s.substring(m.range.last + 1).substringBeforeLast(')')).forEach { define(table, it) }
                return
            }
            DROP.find(s)?.let { m ->
                m.groupValues[1].split(',').map { name(it.trim()) }.forEach { tables.remove(it.lowercase()); touched += it }
                return
            }
            ALTER.find(s)?.let { m ->
                // Touched even where the table is not known, as in a migration read on its own.
                touched += name(m.groupValues[1])
                val table = tables[name(m.groupValues[1]).lowercase()] ?: return
                parts(s.substring(m.range.last + 1)).forEach { action ->
                    val words = action.split(' ')
                    when {
                        action.startsWith("ADD COLUMN ", true) -> define(table, action.substring(11))
                        // Also takes ADD CONSTRAINT and ADD PRIMARY KEY, which define reads as
                        // table constraints.
                        action.startsWith("ADD ", true) -> define(table, action.substring(4))
                        // DROP COLUMN IF EXISTS age skips to age and removes it.
                        action.startsWith("DROP COLUMN ", true) -> words.drop(2).firstOrNull { it.uppercase() !in setOf("IF", "EXISTS") }?.let { table.columns.remove(name(it)) }
                        // RENAME COLUMN a TO b moves a's entry to the end of the column order
                        // under b, keeping its type and nullability.
                        action.startsWith("RENAME COLUMN ", true) && words.size >= 5 -> table.columns.remove(name(words[2]))?.let {
                            table.columns[name(words[4])] = it.copy(name = name(words[4]))
                        }
                    }
                }
            }
        }

        // Column definitions and table constraints, one at a time.
        private fun define(table: Table, part: String) {
            // CONSTRAINT fk FOREIGN KEY (...) is read as FOREIGN KEY (...).
            val p = part.replace(Regex("^CONSTRAINT \\S+ ", RegexOption.IGNORE_CASE), "")
            val head = p.uppercase()
            when {
                head.startsWith("PRIMARY KEY") -> table.key = names(p)
                // Local columns are in the first parenthesis before REFERENCES; the target table
                // and its columns follow it.
                head.startsWith("FOREIGN KEY") -> REFS.find(p)?.let { r ->
                    table.references += TableReference(table.name, names(p.substringBefore(r.value)), name(r.groupValues[1]), names(r.groupValues[2]))
                }
                head.startsWith("UNIQUE") || head.startsWith("CHECK") || head.startsWith("KEY ") || head.startsWith("INDEX ") || head.startsWith("EXCLUDE") -> Unit
                else -> {
                    val words = p.split(' ')
                    // IF NOT EXISTS before a column name is skipped as three words.
                    if (words[0].equals("IF", true)) return define(table, words.drop(3).joinToString(" "))
                    val column = name(words[0])
                    // The type runs up to the first constraint keyword: email VARCHAR(255) NOT
                    // NULL gives VARCHAR(255).
                    val type = words.drop(1).takeWhile { it.uppercase() !in STOPS }.joinToString(" ")
                    // Nullable unless NOT NULL or PRIMARY KEY appears anywhere in the definition.
                    table.columns[column] = TableColumn(column, type, !head.contains("NOT NULL") && !head.contains("PRIMARY KEY"))
                    if (head.contains("PRIMARY KEY")) table.key = listOf(column)
                    REFS.find(p)?.let { r -> table.references += TableReference(table.name, listOf(column), name(r.groupValues[1]), names(r.groupValues[2])) }
                }
            }
        }
    }

    private companion object {
        /**
         * The name is the shortest run before '(' with an optional space, so users( and users (
         * both match.
         */
        val CREATE = Regex("^CREATE (?:TEMP(?:ORARY)? )?TABLE (?:IF NOT EXISTS )?(\\S+?) ?\\(", RegexOption.IGNORE_CASE)
        val DROP = Regex("^DROP TABLE (?:IF EXISTS )?([^ ]+(?: ?, ?[^ ]+)*)", RegexOption.IGNORE_CASE)
        val ALTER = Regex("^ALTER TABLE (?:IF EXISTS )?(?:ONLY )?(\\S+) ", RegexOption.IGNORE_CASE)
        val REFS = Regex("REFERENCES (\\S+?) ?\\(([^)]*)\\)", RegexOption.IGNORE_CASE)
        val STOPS = setOf("NOT", "NULL", "PRIMARY", "REFERENCES", "DEFAULT", "UNIQUE", "CHECK", "CONSTRAINT", "GENERATED", "COLLATE", "AUTO_INCREMENT", "AUTOINCREMENT")

        /**
         * "Users", `users` and [users] all give the bare name, with its case kept.
         */
        fun name(raw: String) = raw.trim().trim('"', '`', '[', ']').replace("\"", "").replace("`", "")

        // The names in the first parenthesis of [text].
        fun names(text: String) = text.substringAfter('(').substringBefore(')').split(',').map { name(it) }.filter { it.isNotEmpty() }

        // Splits at commas outside parentheses.
        fun parts(body: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            var start = 0
            // Depth counts open parentheses, so id INT, price NUMERIC(10,2) splits into two parts,
            // not three.
            body.forEachIndexed { i, c ->
                when (c) {
                    '(' -> depth++
                    ')' -> depth--
                    ',' -> if (depth == 0) { out += body.substring(start, i).trim(); start = i + 1 }
                }
            }
            out += body.substring(start).trim()
            return out.filter { it.isNotEmpty() }
        }
    }
}
