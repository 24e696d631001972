/*
 * Answers the editor's navigation requests. Each one first resolves the name at the caret with
 * word. It then looks that name up either as a type, in a TypeGraph built fresh from every code
 * file, or as a declaration through declarations, which prefers the workspace index and falls back
 * to a regex scan of files the parser has no language for. Hierarchies start from a root item and
 * grow one level at a time through expand. Index usages depend on the injected indexed and callers
 * functions. Results are NavigationLocation rows carrying the trimmed source line.
 */
package com.altatix.navigation

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FlowNode
import com.altatix.client.response.HierarchyItem
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationLocation
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.SourceResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.SourceParser
import com.altatix.workspace.WorkspaceManager

/**
 * Go-to and find-usages for the open folder. Declarations come from the workspace index where its
 * grammars read the file, else from the declaration forms of the common languages in the text.
 */
class NavigationManager(
    private val workspace: WorkspaceManager,
    private val callers: suspend (file: String, line: Int, character: Int) -> IndexCallers?,
    private val indexed: suspend (root: String) -> Boolean,
) {
    /**
     * Shared text access: declarations and usages read through it, and types() rebuilds the graph
     * from it on each call, so every type question reparses all code files.
     */
    val code = CodeText(workspace)

    suspend fun definition(request: NavigationRequest): NavigationResponse {
        val word = word(request.file, request.line, request.character, request.text)
        return NavigationResponse(word.name, declarations(word.name, request.file))
    }

    suspend fun implementation(request: NavigationRequest): NavigationResponse {
        val word = word(request.file, request.line, request.character, request.text)
        val types = types()
        // A type name answers with every subtype, direct or not. A type with no subtypes answers
        // an empty list and never falls through to the method search.
        if (types.named(word.name).isNotEmpty()) return NavigationResponse(word.name, types.subtypes(word.name).map { at(it.file, it.line) })
        // A method: its declarations in the subtypes of the type it stands in.
        val owner = types.enclosing(request.file, request.line)?.name
        val subs = owner?.let { o -> types.subtypes(o).map { it.name }.toSet() }.orEmpty()
        // The declaration under the caret is dropped, so an implementation never points back at
        // the line asked from.
        val all = declarations(word.name, request.file).filterNot { it.file == request.file && it.line == request.line }
        val inSubs = all.filter { types.enclosing(it.file, it.line)?.name in subs }
        // When no declaration sits in a subtype of the enclosing type, or there is no enclosing
        // type, every other declaration of the name is returned instead.
        return NavigationResponse(word.name, inSubs.ifEmpty { all })
    }

    suspend fun typeDefinition(request: NavigationRequest): NavigationResponse {
        val text = text(request.file, request.text)
        val word = word(request.file, request.line, request.character, request.text)
        val types = types()
        // A type name is its own type. Otherwise the type is read from text: first from the name's
        // declaration line, then from the whole current text.
        val type = if (types.named(word.name).isNotEmpty()) word.name else {
            val name = Regex.escape(word.name)
            // `name: Type` (Kotlin, TypeScript), `Type name` (Java), or a function's declared return type.
            val declared = Regex("\\b$name\\s*(?:\\([^)]*\\))?\\s*:\\s*([A-Z]\\w*)|\\b([A-Z]\\w*)(?:<[^>]*>)?\\s+$name\\b")
            // Only the first declaration found is consulted.
            val source = declarations(word.name, request.file).firstOrNull()?.let { text(it.file, null).lines()[it.line - 1] }
            // Only one of the two alternatives fills its group, so drop(1) and the first non-empty
            // group pick it. For val user: Account the first group gives Account; for Account user
            // the second group does.
            listOfNotNull(source, text).firstNotNullOfOrNull { declared.find(it)?.groupValues?.drop(1)?.firstOrNull(String::isNotEmpty) }
                ?: throw NavigationException(404, "The type of ${word.name} is not written in the code.")
        }
        // Types found in the graph answer with their header lines. A type name not declared as a
        // class header falls back to the declarations of that name.
        return NavigationResponse(type, types.named(type).map { at(it.file, it.line) }.ifEmpty { declarations(type, request.file) })
    }

    suspend fun superOf(request: NavigationRequest): NavigationResponse {
        val word = word(request.file, request.line, request.character, request.text)
        val types = types()
        // On a type, only its direct supertypes are listed.
        if (types.named(word.name).isNotEmpty()) return NavigationResponse(word.name, types.supertypes(word.name, direct = true).map { at(it.file, it.line) })
        val owner = types.enclosing(request.file, request.line) ?: throw NavigationException(404, "${word.name} is in no class.")
        // On a member, supertypes of the enclosing type are searched at any depth, and only
        // declarations lying inside them are kept.
        val supers = types.supertypes(owner.name).map { it.name }.toSet()
        return NavigationResponse(word.name, declarations(word.name, request.file).filter { types.enclosing(it.file, it.line)?.name in supers })
    }

    suspend fun hierarchy(request: HierarchyRequest): HierarchyResponse {
        val word = word(request.file, request.line, request.character, request.text)
        // Directions ending in types, such as supertypes and subtypes, build a type hierarchy; any
        // other direction goes to the call-chain code.
        val root = if (request.direction.endsWith("types")) {
            val type = types().named(word.name).firstOrNull() ?: throw NavigationException(404, "${word.name} is not a type of the folder.")
            HierarchyItem("type:${type.name}", type.name, "type", type.file, type.line)
        } else {
            // On the name of a function declared there, the hierarchy is that function's, else the called one's.
            val declared = workspace.outline(request.file).any { it.startLine == request.line && it.name == word.name }
            // Depth 1 is asked for but only the focus node is used here; its neighbours come from
            // expand below.
            val chain = workspace.callChainAt(request.file, request.line, request.character, declared, 1, request.direction)
            chain.focus?.let(::item) ?: throw NavigationException(404, "No function is at ${request.file}:${request.line}.")
        }
        // The root's first level is filled in right away, so the response holds the root and its
        // immediate neighbours.
        return HierarchyResponse(root, request.direction, expand(HierarchyExpandRequest(root.id, request.direction)))
    }

    suspend fun expand(request: HierarchyExpandRequest): List<HierarchyItem> {
        // Ids with the type: prefix are the ones made by hierarchy and expand for types; all other
        // ids are call-chain node ids.
        if (request.id.startsWith("type:")) {
            val name = request.id.removePrefix("type:")
            val types = types()
            // Only supertypes goes up; any other direction goes down, one level per call.
            val found = if (request.direction == "supertypes") types.supertypes(name, direct = true) else types.subtypes(name, direct = true)
            return found.map { HierarchyItem("type:${it.name}", it.name, "type", it.file, it.line) }
        }
        // The asked node is filtered out of the chain, so only its neighbours are listed.
        return workspace.callChain(request.id, 1, request.direction).nodes.filter { it.id != request.id }.map(::item)
    }

    /** Every place the name at the caret is written, declarations included. */
    suspend fun usages(request: NavigationRequest): NavigationResponse {
        val word = word(request.file, request.line, request.character, request.text)
        // Only the requesting file's unsaved text is honoured; every other file is read from disk.
        val buffers = request.text?.let { mapOf(request.file to it) }.orEmpty()
        // A plain text search: every whole-word match in every code file counts, whatever it
        // refers to.
        val found = code.all(buffers).flatMap { (path, text) ->
            val lines = text.lines()
            // The column is the match start, and the preview is the whole line trimmed.
            CodeText.occurrences(text, word.name).map { NavigationLocation(path, it.line, it.start, it.line, lines[it.line - 1].trim()) }
        }
        return NavigationResponse(word.name, found)
    }

    /** The calls of the function at the caret, as the index resolved them. */
    suspend fun indexUsages(request: NavigationRequest): NavigationResponse {
        val root = workspace.root ?: throw NavigationException(409, "No folder is open.")
        // Before the index is built for this root, the request is refused with 409.
        if (!indexed(root.toString())) throw NavigationException(409, "The folder is still being indexed.")
        val found = callers(request.file, request.line, request.character) ?: throw NavigationException(404, "No function is at ${request.file}:${request.line}.")
        return NavigationResponse(found.name, found.callers.map { (file, line) -> at(file, line) })
    }

    suspend fun source(path: String): SourceResponse {
        if (path.isBlank()) throw NavigationException(400, "Name a file with ?path=.")
        val text = text(path, null)
        // The language is the parser's name when it knows the file, else the bare extension, which
        // is empty for a file without a dot.
        return SourceResponse(path, SourceParser.languageOf(path) ?: path.substringAfterLast('.', ""), text, workspace.outline(path))
    }

    /** The declarations of [name]: the index's, else those its grammars cannot read (TypeScript, Go …). */
    suspend fun declarations(name: String, near: String?): List<NavigationLocation> {
        // When the index has any definitions, they are used alone.
        val indexed = workspace.definitions(name, near).map { at(it) }
        if (indexed.isNotEmpty()) return indexed
        // NAME in the template is replaced by the escaped name, so a name containing $ matches
        // literally.
        val pattern = Regex(DECLARATION.replace("NAME", Regex.escape(name)))
        // Files in the parser's languages are skipped; the index already answered for them above.
        // Rows beginning with return are never reported. The column is the name's first position
        // at or after the match start, because the match may begin with a keyword.
        return code.all().filter { SourceParser.languageOf(it.first) == null }.flatMap { (path, text) ->
            text.lines().mapIndexedNotNull { at, row ->
                pattern.find(row)?.takeUnless { row.trimStart().startsWith("return") }?.let { NavigationLocation(path, at + 1, row.indexOf(name, it.range.first), at + 1, row.trim()) }
            }
        }
    }

    /** The name at the caret; refused when the caret is on none. */
    suspend fun word(file: String, line: Int, character: Int, buffer: String?): Word =
        CodeText.wordAt(text(file, buffer), line, character) ?: throw NavigationException(404, "No name is at $file:$line:$character.")

    /**
     * The request's text, when sent, replaces the file's contents.
     */
    private suspend fun text(file: String, buffer: String?): String = buffer ?: code.text(file)

    /**
     * Rebuilt on every call from all code files on disk; unsaved buffers do not reach it.
     */
    private suspend fun types() = TypeGraph(code.all())

    private suspend fun at(file: String, line: Int): NavigationLocation {
        // A line that cannot be read, because the file is missing or the line is past the end,
        // gives an empty preview at column 0 instead of failing.
        val row = runCatching { text(file, null).lines()[line - 1] }.getOrDefault("")
        // The column is the line's indentation: for four spaces before fun x() it is 4.
        return NavigationLocation(file, line, row.length - row.trimStart().length, line, row.trim())
    }

    /**
     * The end line comes from the symbol; the start, column and preview come from the text.
     */
    private suspend fun at(symbol: SymbolResponse) = at(symbol.file, symbol.startLine).copy(endLine = symbol.endLine)

    private fun item(node: FlowNode) = HierarchyItem(node.id, node.label, node.kind, node.file, node.startLine)

    private companion object {
        // Declaration forms of languages the index has no grammar for: keyword forms, and methods with a body.
        const val DECLARATION = "\\b(?:function|class|interface|type|enum|object|def|fun|func|struct|trait|const|let|var|val)\\s+NAME\\b" +
            "|^\\s*(?:(?:public|private|protected|static|async|override|abstract|readonly|export|default|get|set)\\s+)*NAME\\s*(?:<[^>]*>)?\\s*\\([^)]*\\)\\s*(?::\\s*[^{=;]+)?\\s*\\{"
    }
}
