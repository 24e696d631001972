/*
 * Parses a source file with tree-sitter and collects its declarations and calls in one depth-first
 * walk. Per-language Rules name the node types that count as types, functions and calls. walk
 * carries down the dotted owner name and whether the nearest enclosing declaration is a type, so a
 * function is a method only when it sits directly in a class. Names and callees are cut from the
 * source bytes by node offsets.
 */
package com.altatix.sourceparser

import org.treesitter.TSNode
import org.treesitter.TSParser

/** A class, function or method found in a file; lines count from 1. */
data class Declaration(val name: String, val kind: String, val owner: String, val startLine: Int, val endLine: Int) {
    /**
     * True for functions and methods, false for classes.
     */
    val callable: Boolean get() = kind == "function" || kind == "method"
}

/** A call by name at [line]. */
data class Call(val name: String, val line: Int, val character: Int)

data class ParsedSource(val declarations: List<Declaration>, val calls: List<Call>)

/** Reads the declarations and calls of a source file with its tree-sitter grammar. */
object SourceParser {
    /**
     * Node type names of each grammar; calls maps each call node type to the field holding its
     * callee.
     */
    private class Rules(val types: Set<String>, val functions: Set<String>, val calls: Map<String, String?>)

    // For each call node, the field that holds the callee; null means its first child.
    private val RULES = mapOf(
        "java" to Rules(
            setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration"),
            setOf("method_declaration", "constructor_declaration"),
            mapOf("method_invocation" to "name", "object_creation_expression" to "type"),
        ),
        "kotlin" to Rules(
            setOf("class_declaration", "object_declaration", "companion_object"),
            setOf("function_declaration", "secondary_constructor"),
            mapOf("call_expression" to null),
        ),
        "python" to Rules(setOf("class_definition"), setOf("function_definition"), mapOf("call" to "function")),
        "javascript" to Rules(
            setOf("class_declaration", "class"),
            setOf("function_declaration", "method_definition", "generator_function_declaration"),
            mapOf("call_expression" to "function", "new_expression" to "constructor"),
        ),
    )

    private val EXTENSIONS = mapOf(
        "java" to "java", "kt" to "kotlin", "kts" to "kotlin", "py" to "python",
        "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascript",
    )

    /**
     * Node types whose text counts as a name, covering the identifier kinds of all four grammars.
     */
    private val NAMES = setOf("identifier", "simple_identifier", "type_identifier", "property_identifier", "private_property_identifier")

    /** The language of a file name, or null when no grammar reads it. */
    fun languageOf(path: String): String? = EXTENSIONS[path.substringAfterLast('.', "").lowercase()]

    fun parse(language: String, source: String): ParsedSource {
        // An unknown language throws before any parser is made.
        val rules = RULES[language] ?: throw IllegalArgumentException("No grammar for $language")
        val parser = TSParser()
        parser.setLanguage(Grammars.language(language))
        // tree-sitter offsets count bytes, so text is cut from the byte array; cutting the String
        // by chars would shift names after any multi-byte character.
        val bytes = source.toByteArray()
        val root = parser.parseString(null, source).rootNode
        val declarations = mutableListOf<Declaration>()
        val calls = mutableListOf<Call>()
        fun text(node: TSNode) = String(bytes, node.startByte, node.endByte - node.startByte)
        fun name(node: TSNode): String? {
            // The name field wins; otherwise the first named child of a name type is used, and
            // null is returned when neither exists.
            node.getChildByFieldName("name").takeUnless { it.isNull }?.let { return text(it) }
            for (i in 0 until node.namedChildCount) node.getNamedChild(i).takeIf { it.type in NAMES }?.let { return text(it) }
            return null
        }
        // The last name of a callee: `a.b.c` gives c.
        fun callee(node: TSNode): String? = when {
            // Descends through the last named child, so for a.b.c the callee node ends in c and c
            // is returned. A last child with no name type and no children yields null.
            node.type in NAMES -> text(node)
            node.namedChildCount == 0 -> null
            else -> callee(node.getNamedChild(node.namedChildCount - 1))
        }
        fun walk(node: TSNode, owner: String, inType: Boolean) {
            var nextOwner = owner
            var nextInType = inType
            when (node.type) {
                in rules.types -> name(node).let { name ->
                    val typeName = name ?: "Companion"
                    // Rows count from 0, so 1 is added. A type with no name, such as a Kotlin
                    // companion object, is recorded as "Companion".
                    declarations += Declaration(typeName, "class", owner, node.startPoint.row + 1, node.endPoint.row + 1)
                    // Nested types join owners with dots: Inner inside Outer is recorded with
                    // owner "Outer" and passes "Outer.Inner" down.
                    nextOwner = if (owner.isEmpty()) typeName else "$owner.$typeName"
                    nextInType = true
                }
                in rules.functions -> name(node)?.let { name ->
                    declarations += Declaration(name, if (inType) "method" else "function", owner, node.startPoint.row + 1, node.endPoint.row + 1)
                    // The owner is left as it is, so a local function inside a method keeps the
                    // class as owner but, with inType now false, is recorded as a "function". A
                    // function without a name is skipped, and its children are still walked.
                    nextInType = false
                }
                in rules.calls -> {
                    val field = rules.calls[node.type]
                    // Kotlin's call_expression has no callee field, so its first child is used.
                    // The call is placed where the callee ends, at tree-sitter's 0-based column.
                    val target = if (field == null) node.getChild(0) else node.getChildByFieldName(field)
                    if (!target.isNull) callee(target)?.let { calls += Call(it, target.endPoint.row + 1, target.endPoint.column) }
                }
            }
            // Children are walked after the node's own record, so declarations and calls come out
            // in source order, outer before inner.
            for (i in 0 until node.namedChildCount) walk(node.getNamedChild(i), nextOwner, nextInType)
        }
        walk(root, "", false)
        return ParsedSource(declarations, calls)
    }
}
