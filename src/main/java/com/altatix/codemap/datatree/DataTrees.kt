/*
 * Turns a data file into one DataTree shape. tree takes the given format or, when that is blank,
 * guesses one from the file name and the first characters. JSON and YAML pass through a Jackson
 * tree into nested object, array and scalar nodes. Properties, env, ini and TOML pass through
 * entries, whose lines become one object. entries is public, so other readers share the same line
 * parsing.
 */
package com.altatix.codemap.datatree

import com.altatix.client.datatree.DataNode
import com.altatix.client.datatree.DataText
import com.altatix.client.datatree.DataTree
import com.altatix.http.HttpError
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Reads JSON, YAML and key-value files (properties, .env, ini, simple TOML) into one tree shape. */
object DataTrees {
    private val yaml = YAMLMapper()

    fun tree(text: DataText): DataTree {
        // A blank format means guess; any other value is used as given, so an unknown one reaches
        // the else branch and answers 422.
        val format = text.format.ifBlank { formatOf(text.name, text.text) }
        val root = when (format) {
            // YAML is a superset of JSON, so one reader takes both.
            "json", "yaml" -> try {
                node("", yaml.readTree(text.text))
            } catch (e: Exception) {
                // Only the first line of the parser message goes into the answer, so a multi-line
                // report stays one line.
                throw HttpError(422, "This is not valid $format: ${e.message?.lineSequence()?.first()}")
            }
            "properties", "env", "ini", "toml" -> sections(text.text)
            else -> throw HttpError(422, "$format is not a data format this reads.")
        }
        return DataTree(format, root)
    }

    private fun formatOf(name: String, text: String): String {
        val lower = name.lowercase()
        return when {
            lower.endsWith(".json") -> "json"
            lower.endsWith(".yaml") || lower.endsWith(".yml") -> "yaml"
            lower.endsWith(".toml") -> "toml"
            lower.endsWith(".ini") || lower.endsWith(".cfg") -> "ini"
            lower.endsWith(".properties") -> "properties"
            // Only the last path segment is checked, so names such as .env.local also count as env
            // files.
            lower.substringAfterLast('/').startsWith(".env") -> "env"
            // With no known extension, a leading brace or bracket picks JSON; anything else falls
            // back to YAML.
            text.trimStart().startsWith("{") || text.trimStart().startsWith("[") -> "json"
            else -> "yaml"
        }
    }

    /**
     * Recursion follows the Jackson tree, and array items are keyed by their index as text, e.g.
     * "0", "1".
     */
    private fun node(key: String, value: JsonNode): DataNode = when {
        value.isObject -> DataNode(key, "object", children = value.properties().map { (k, v) -> node(k, v) })
        value.isArray -> DataNode(key, "array", children = value.toList().mapIndexed { i, v -> node("$i", v) })
        value.isNull || value.isMissingNode -> DataNode(key, "null")
        // Numbers and booleans keep their textual form, so every scalar is carried as text plus a
        // type label.
        value.isNumber -> DataNode(key, "number", value.asString())
        value.isBoolean -> DataNode(key, "boolean", value.asString())
        else -> DataNode(key, "string", value.asString())
    }

    /** One `key = value` (or `key: value`) line of a properties, .env or ini file, under its `[section]`. */
    data class Entry(val section: String, val key: String, val value: String, val line: Int)

    fun entries(text: String): List<Entry> {
        var section = ""
        /**
         * section is updated as lines pass, so each entry carries the nearest header above it.
         */
        return text.lines().mapIndexedNotNull { i, raw ->
            val line = raw.trim().removePrefix("export ")
            // The header line sets the section and is then dropped by the next check, because it
            // starts with '['.
            if (line.startsWith("[") && line.endsWith("]")) section = line.trim('[', ']').trim()
            if (line.isEmpty() || line[0] in "#;[") return@mapIndexedNotNull null
            val at = line.indexOfAny(charArrayOf('=', ':')).takeIf { it > 0 } ?: return@mapIndexedNotNull null
            // One layer of surrounding single or double quotes is trimmed, and the line number is
            // one-based.
            Entry(section, line.substring(0, at).trim(), line.substring(at + 1).trim().trim('"', '\''), i + 1)
        }
    }

    private fun sections(text: String): DataNode {
        // Every value becomes a string node, and groupBy keeps sections in first-seen order.
        val groups = entries(text).groupBy { it.section }.mapValues { (_, e) -> e.map { DataNode(it.key, "string", it.value) } }
        // Entries outside any section come first, followed by one object per named section.
        return DataNode("", "object", children = groups[""].orEmpty() + groups.filterKeys { it.isNotEmpty() }.map { (name, entries) -> DataNode(name, "object", children = entries) })
    }
}
