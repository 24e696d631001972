/*
 * Builds a read-only snapshot of one folder's parsed files, deriving symbols, call-graph nodes and
 * edges lazily the first time each is asked for, so making a new index costs nothing until it is
 * read. Nodes are the callable declarations keyed by idOf. Edges link each call to the innermost
 * function that holds its line. outgoing and incoming group those edges so that node, edges and
 * graph are simple lookups. changed compares the kept size and modification time with the disk to
 * decide which files a refresh must read again.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.sourceparser.Call
import com.altatix.sourceparser.Declaration
import java.nio.file.Files
import java.nio.file.Path

/** One file as the index last read it; [size] and [modified] tell whether it changed since. */
data class IndexedFile(
    val path: String,
    val language: String?,
    val size: Long,
    val modified: Long,
    val declarations: List<Declaration> = emptyList(),
    val calls: List<Call> = emptyList(),
)

/** What is kept on disk for a folder. */
data class IndexData(val root: String = "", val files: List<IndexedFile> = emptyList())

/**
 * The files of a folder with their declarations, and the call graph made from them. Each index is
 * a snapshot: a change makes a new one.
 */
class CodeIndex(val root: Path?, val files: Map<String, IndexedFile>) {
    /** Every declaration as a symbol, in file and line order. */
    val symbols: List<SymbolResponse> by lazy {
        // Files are sorted by path; within a file, declarations keep the order the parser gave
        // them.
        files.values.sortedBy { it.path }.flatMap { file ->
            file.declarations.map { SymbolResponse(idOf(file.path, it), it.name, it.kind, it.owner, file.path, it.startLine, it.endLine, it.callable) }
        }
    }

    /**
     * Only callable declarations become graph nodes; if two declarations share an id (same file,
     * line and name), the last one is kept.
     */
    private val nodes: Map<String, FlowNode> by lazy {
        files.values.flatMap { file ->
            file.declarations.filter { it.callable }
                .map { FlowNode(idOf(file.path, it), it.name, it.owner, it.kind, file.path, it.startLine, it.endLine, file.language.orEmpty()) }
        }.associateBy { it.id }
    }

    /** Each call resolved by name: to the functions of its own file if it has one, else to all of that name. */
    private val allEdges: List<FlowEdge> by lazy {
        val byName = nodes.values.groupBy { it.label }
        val byFile = nodes.values.groupBy { it.file }
        files.values.flatMap { file ->
            val callers = byFile[file.path].orEmpty()
            file.calls.flatMap { call ->
                val from = callers.filter { call.line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
                val named = byName[call.name].orEmpty()
                // A call to save in a.kt goes only to a.kt's own save if it has one, otherwise to
                // every save in the folder.
                val targets = named.filter { it.file == file.path }.ifEmpty { named }
                // Each edge of one call is weighted 1/n over its targets, so a call that resolves
                // to four functions gives four edges of weight 0.25.
                if (from == null) emptyList()
                else targets.map { FlowEdge(from.id, it.id, "call", call.name, call.line, 1.0 / targets.size) }
            }
        }.distinctBy { Triple(it.from, it.to, it.line) }
    }
    /**
     * Both maps are built once from allEdges, so edges() is a single lookup and an id with no
     * edges gives an empty list.
     */
    private val outgoing by lazy { allEdges.groupBy { it.from } }
    private val incoming by lazy { allEdges.groupBy { it.to } }

    /**
     * Nodes are sorted by id for a stable order; root is empty text when no folder is open.
     */
    val graph: GraphResponse by lazy { GraphResponse(root?.toString().orEmpty(), files.size, nodes.values.sortedBy { it.id }, allEdges) }

    fun node(id: String): FlowNode? = nodes[id]

    /**
     * outgoing true gives the calls made by id, false the calls made to it.
     */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = (if (outgoing) this.outgoing else incoming)[id].orEmpty()

    fun tree(): TreeResponse = TreeResponse(root?.toString().orEmpty(), files.keys.sorted())

    fun outline(file: String): List<SymbolResponse> = symbols.filter { it.file == file }.sortedBy { it.startLine }

    /** Which of [files] differ on disk from what the index holds, gone files and new ones included. */
    fun changed(files: Collection<String>): Set<String> = files.filterTo(HashSet()) { path ->
        val kept = this.files[path]
        val file = root?.resolve(path)
        // With no folder open, or when the path is not a regular file, the file counts as changed
        // only if the index held it; otherwise it is new when the index lacks it, and changed when
        // either its byte size or its modification time in milliseconds differs.
        if (file == null || !Files.isRegularFile(file)) kept != null
        else kept == null || kept.size != Files.size(file) || kept.modified != Files.getLastModifiedTime(file).toMillis()
    }

    companion object {
        /**
         * Ids join path, start line and name, e.g. src/a.kt:12:load, so same-named functions in
         * one file differ by line.
         */
        fun idOf(file: String, declaration: Declaration) = "$file:${declaration.startLine}:${declaration.name}"
    }
}
