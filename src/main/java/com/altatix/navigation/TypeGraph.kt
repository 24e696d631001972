/*
 * Builds a flat list of type declarations by running a regex over whole file texts. It then
 * answers subtype, supertype and enclosing-type questions by name lookups over that list. Types
 * are joined only by simple name, so same-named types in different files all take part. The list
 * never changes after construction.
 */
package com.altatix.navigation

/** A class, interface or object and the types it names as its supertypes. */
data class TypeDecl(val name: String, val file: String, val line: Int, val supers: List<String>)

/**
 * The types of some code files read from their headers (`class A : B`, `class A extends B implements C`),
 * so Kotlin, Java and TypeScript alike answer super and implementation questions.
 */
class TypeGraph(files: List<Pair<String, String>>) {
    /**
     * A header's line is the number of newlines before the match, plus one.
     */
    val types: List<TypeDecl> = files.flatMap { (path, text) ->
        HEADER.findAll(text).map { match ->
            val line = text.substring(0, match.range.first).count { it == '\n' } + 1
            // Group 2 is the type name; group 3 is the rest of the header up to {, ;, = or the
            // line end.
            TypeDecl(match.groupValues[2], path, line, supersOf(match.groupValues[3]))
        }.toList()
    }
    private val byName = types.groupBy { it.name }

    fun named(name: String) = byName[name].orEmpty()

    /** The types that extend or implement [name], directly or not. */
    fun subtypes(name: String, direct: Boolean = false): List<TypeDecl> {
        // Keyed by name plus file, so same-named types in different files stay apart. A type
        // already found is never added again, which ends the walk on cycles.
        val found = LinkedHashMap<String, TypeDecl>()
        var next = listOf(name)
        while (next.isNotEmpty()) {
            // Each round finds the types that name any of the last round's names as a super.
            // putIfAbsent inside the filter both records new types and drops ones already found.
            // For A : B and B : C, subtypes(C) gives B, then A.
            next = types.filter { t -> t.supers.any { it in next } && found.putIfAbsent(t.name + t.file, t) == null }.map { it.name }
            if (direct) break
        }
        return found.values.toList()
    }

    /** The supertypes of [name] found in the folder, nearest first. */
    fun supertypes(name: String, direct: Boolean = false): List<TypeDecl> {
        val found = LinkedHashMap<String, TypeDecl>()
        // The walk starts from the supers of every type with this name.
        var next = named(name).flatMap { it.supers }
        while (next.isNotEmpty()) {
            // Super names not declared in the folder drop out here, because named returns nothing
            // for them.
            next = next.flatMap(::named).filter { found.putIfAbsent(it.name + it.file, it) == null }.flatMap { it.supers }
            if (direct) break
        }
        return found.values.toList()
    }

    /** The nearest type declared above [line] in [file]. */
    fun enclosing(file: String, line: Int) = types.filter { it.file == file && it.line <= line }.maxByOrNull { it.line }

    private companion object {
        val HEADER = Regex("\\b(class|interface|object|enum|record)\\s+([A-Za-z_]\\w*)([^{;=\\n]*)")
        val KEYWORDS = setOf("extends", "implements", "where", "public", "private", "protected", "internal", "val", "var", "out", "in")

        fun supersOf(rest: String): List<String> {
            var text = rest
            // Generic arguments and constructor parameters name no supertypes.
            while (true) {
                // Removes the innermost <...> and (...) groups again and again until none are
                // left. The rest <T>(val x: Int) : Base<T> becomes : Base.
                val cut = text.replace(Regex("<[^<>]*>|\\([^()]*\\)"), "")
                if (cut == text) break
                text = cut
            }
            // extends and implements take priority: the tail starts at the first of them.
            // Otherwise a colon starts it, and a header with neither has no supertypes.
            val tail = when {
                "extends" in text || "implements" in text -> text.substring(Regex("\\b(extends|implements)\\b").find(text)!!.range.first)
                ':' in text -> text.substringAfter(':')
                else -> return emptyList()
            }
            // Qualified names keep only their last part, and keywords and modifiers are dropped:
            // extends a.Base implements Runnable gives Base and Runnable.
            return Regex("[A-Za-z_][\\w.]*").findAll(tail).map { it.value.substringAfterLast('.') }.filter { it !in KEYWORDS }.toList()
        }
    }
}
