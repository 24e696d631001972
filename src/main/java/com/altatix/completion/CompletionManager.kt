/*
 * Answers editor requests about the text being edited, with the workspace index and navigation
 * supplying declarations. complete ranks index symbols and the text's own words by the identifier
 * before the caret. resolve, signature and hover all go through described, which reads a
 * declaration's opening lines and the comment block above it from its file. chosen counts
 * selections in a map loaded lazily from chosen.json under dir and writes the whole map back after
 * each count; complete ranks by those counts. Request lines are 1-based.
 */
package com.altatix.completion

import com.altatix.assistant.JsonFiles
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionItem
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.HighlightRange
import com.altatix.client.response.HighlightsResponse
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.ResolvedCompletion
import com.altatix.client.response.SignatureResponse
import com.altatix.navigation.CodeText
import com.altatix.navigation.NavigationException
import com.altatix.navigation.NavigationManager
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * Completion, signature help, hover and highlights from the folder's declarations and the text
 * being edited. Items chosen before rank first; their counts are kept in [dir]/chosen.json.
 */
class CompletionManager(
    private val workspace: WorkspaceManager,
    private val navigation: NavigationManager,
    private val dir: Path,
) {
    private val store = JsonFiles(dir)
    /**
     * Loaded on first use. A missing or unreadable chosen.json gives an empty map. The concurrent
     * copy lets completion read counts while chosen updates them.
     */
    private val chosen: MutableMap<String, Int> by lazy {
        ConcurrentHashMap(runCatching { store.read(CHOSEN, object : TypeReference<Map<String, Int>>() {}) { emptyMap() } }.getOrDefault(emptyMap()))
    }

    fun complete(request: CompletionRequest): CompletionResponse {
        // request.line is 1-based. A line past the end of the text is a 400.
        val row = request.text.lines().getOrNull(request.line - 1) ?: throw CompletionException(400, "Line ${request.line} is not in the text.")
        // A caret column beyond the line's end is clamped to the line's end.
        val before = row.take(request.character.coerceAtMost(row.length))
        val prefix = PREFIX.find(before)?.value.orEmpty()
        // A dot just before the prefix means a member is being written. With "foo.ba", the prefix
        // is "ba" and "foo." ends with "."; only callable symbols are offered then.
        val member = before.dropLast(prefix.length).endsWith(".")
        // Fetches four times the limit, because the startsWith and callable filters can remove
        // many candidates.
        val symbols = workspace.symbols(prefix, request.limit * 4, null).filter { it.name.startsWith(prefix) && (!member || it.callable) }
            .map { CompletionItem(it.name, it.kind, "${it.owner.ifEmpty { it.file }}:${it.startLine}", it.id) }
        // Names of the file itself, as written, for what the index does not hold (locals, other languages).
        val words = WORD.findAll(request.text).map { it.value }.toSet()
            .filter { it.startsWith(prefix) && it != prefix }.map { CompletionItem(it, "text", request.file) }
        // distinctBy keeps the first label seen, and symbols come before words, so an index symbol
        // wins over a text word of the same name. Order: most often chosen first, then index
        // symbols before text words, then shorter labels, then alphabetical.
        val items = (symbols + words).distinctBy { it.label }
            .sortedWith(compareByDescending<CompletionItem> { chosen[it.label] ?: 0 }.thenBy { it.kind == "text" }.thenBy { it.label.length }.thenBy { it.label })
        return CompletionResponse(prefix, items.take(request.limit))
    }

    suspend fun resolve(request: CompletionResolveRequest): ResolvedCompletion {
        // Searches the whole index linearly for the id. An unknown id is a 404.
        val symbol = workspace.index.symbols.firstOrNull { it.id == request.id } ?: throw CompletionException(404, "There is no symbol ${request.id}.")
        val (declaration, doc) = described(symbol.file, symbol.startLine)
        return ResolvedCompletion(symbol.id, symbol.name, symbol.kind, symbol.file, symbol.startLine, declaration, doc)
    }

    /** Counts the choice, so the item ranks higher next time. */
    suspend fun chosen(request: CompletionChosenRequest) {
        if (request.label.isBlank()) throw CompletionException(400, "Say which item was chosen.")
        chosen.merge(request.label, 1, Int::plus)
        // Writes a snapshot of the map, so the file holds a consistent copy while other counts
        // keep changing.
        withContext(Dispatchers.IO) { store.write(CHOSEN, HashMap(chosen)) }
    }

    /** The call the caret is in, its parameters as declared and the one being written. */
    suspend fun signature(request: SignatureRequest): SignatureResponse? {
        val lines = request.text.lines()
        // The text up to the caret, with the earlier lines joined by newlines.
        val upTo = lines.take(request.line - 1).joinToString("\n", postfix = "\n") + lines.getOrElse(request.line - 1) { "" }.take(request.character)
        var depth = 0
        var commas = 0
        // Walks backward from the caret. A ")" opens a nested call and the "(" matching it closes
        // it again, and commas count only at depth 0. In "f(a, g(b, c), " this gives two commas,
        // and the first unmatched "(" belongs to f.
        for (at in upTo.indices.reversed()) {
            when (upTo[at]) {
                ')' -> depth++
                ',' -> if (depth == 0) commas++
                '(' -> if (depth > 0) depth-- else {
                    // The identifier just before the unmatched "(" names the call. With no
                    // identifier there, or with no declaration found, the result is null.
                    val name = PREFIX.find(upTo.substring(0, at).trimEnd())?.value ?: return null
                    val place = navigation.declarations(name, request.file).firstOrNull() ?: return null
                    val declaration = described(place.file, place.line).first
                    // Parameters are the declaration text between its first "(" and last ")",
                    // split on commas. "fun f(a: Int, b: String): Unit" gives ["a: Int", "b:
                    // String"].
                    val params = declaration.substringAfter('(', "").substringBeforeLast(')').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    // The active index is the comma count, clamped to the last parameter. With 2
                    // parameters and 3 commas it is 1; with none it is 0.
                    return SignatureResponse(name, declaration, params, commas.coerceAtMost((params.size - 1).coerceAtLeast(0)))
                }
            }
        }
        // Reaching the start of the text means the caret is not inside any call.
        return null
    }

    suspend fun hover(request: HoverRequest): HoverResponse? {
        val word = try {
            navigation.word(request.file, request.line, request.character, request.text)
        } catch (e: NavigationException) {
            // No word at the caret means there is nothing to hover, not an error.
            return null
        }
        val place = navigation.declarations(word.name, request.file).firstOrNull() ?: return null
        // The kind comes from the workspace definition of the name, with "declaration" when there
        // is none.
        val kind = workspace.definitions(word.name, request.file).firstOrNull()?.kind ?: "declaration"
        val (declaration, doc) = described(place.file, place.line)
        return HoverResponse(word.name, kind, place.file, place.line, declaration, doc)
    }

    /** The places of the name at the caret in the text; an assignment or declaration writes it. */
    fun highlights(request: HighlightRequest): HighlightsResponse {
        val word = CodeText.wordAt(request.text, request.line, request.character) ?: return HighlightsResponse("", emptyList())
        val lines = request.text.lines()
        return HighlightsResponse(word.name, CodeText.occurrences(request.text, word.name).map {
            val row = lines[it.line - 1]
            // An occurrence writes when an assignment, compound assignment or ++/-- follows it. "x
            // += 1" matches, but "x == 1" does not, since "=[^=]" excludes it. It also writes when
            // a declaring keyword ends the text before it, as in "val x".
            val write = WRITE.containsMatchIn(row.substring(it.end)) || DECLARES.containsMatchIn(row.substring(0, it.start))
            HighlightRange(it.line, it.start, it.end - it.start, write)
        })
    }

    /** The declaration's text up to its body, and the doc comment above it. */
    private suspend fun described(file: String, line: Int): Pair<String, String> {
        // A file that cannot be read gives no lines, so both the declaration and the doc come back
        // empty.
        val lines = runCatching { navigation.code.text(file).lines() }.getOrDefault(emptyList())
        // Joins up to four lines from the declaration, so a signature split across lines stays
        // whole. It then cuts at the body's "{" or at " = " for expression bodies.
        val declaration = lines.drop(line - 1).take(4).joinToString(" ") { it.trim() }.substringBefore('{').substringBefore(" = ").trim()
        // Collects the unbroken run of comment and annotation lines directly above the
        // declaration. A blank or code line ends the run.
        val above = lines.take(line - 1).reversed().takeWhile { it.trim().let { t -> t.startsWith("*") || t.startsWith("/**") || t.startsWith("//") || t.startsWith("#") || t.startsWith("@") } }
        // Annotations are dropped, and comment markers are stripped from each line before the
        // lines are joined.
        val doc = above.reversed().filterNot { it.trim().startsWith("@") }
            .joinToString("\n") { it.trim().removePrefix("/**").removeSuffix("*/").removePrefix("*").removePrefix("//").removePrefix("#").trim() }.trim()
        return declaration to doc
    }

    private companion object {
        const val CHOSEN = "chosen.json"
        /**
         * A word must be at least three characters long to be offered from the text.
         */
        val WORD = Regex("[A-Za-z_$][A-Za-z0-9_$]{2,}")
        /**
         * Anchored at the end, so it finds the identifier that ends right at the caret.
         */
        val PREFIX = Regex("[A-Za-z_$][A-Za-z0-9_$]*$")
        val WRITE = Regex("^\\s*(=[^=]|\\+=|-=|\\*=|/=|\\+\\+|--)")
        val DECLARES = Regex("\\b(val|var|let|const|int|long|double|float|boolean|String|def|fun|function)\\s+$")
    }
}
