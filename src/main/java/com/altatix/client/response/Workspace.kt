/*
 * Values of the workspace graph, index and search: functions and classes as FlowNode, links as
 * FlowEdge, the whole graph, summaries, counts, subgraphs, index status, file trees, search hits
 * and symbols. FlowNode and SymbolResponse are reused by several responses, Navigation's
 * SourceResponse among them, so a change to either reaches all of them. ChangesResponse batches
 * file changes under a sequence number.
 */
package com.altatix.client.response

/** A function, method or class of the open folder, as the graph shows it. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val language: String,
)

/** A link of the graph: [from] calls [to] at [line]; [confidence] falls as the name gets more common. */
data class FlowEdge(val from: String, val to: String, val type: String, val label: String, val line: Int, val confidence: Double)

/** The whole call graph of a folder, as `scan` prints it. */
data class GraphResponse(val root: String, val files: Int, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/**
 * languages maps each language to an Int count beside the totals.
 */
data class GraphSummaryResponse(val root: String, val files: Int, val functions: Int, val edges: Int, val languages: Map<String, Int>)

data class GraphCountsResponse(val files: Int, val functions: Int, val classes: Int, val edges: Int)

/** Some nodes and the edges among them. */
data class SubgraphResponse(val focus: FlowNode?, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/** [state] is idle, indexing, ready or failed. */
data class IndexStatusResponse(
    val root: String,
    val state: String,
    val files: Int,
    val functions: Int,
    val edges: Int,
    val message: String = "",
    val snapshot: String = "",
)

/**
 * files lists the paths found under root.
 */
data class TreeResponse(val root: String, val files: List<String>)

data class DirsResponse(val path: String, val parent: String?, val dirs: List<String>)

/**
 * excerpt starts at excerptStartLine, which need not equal startLine, so its lines are numbered
 * from excerptStartLine; kind defaults to null.
 */
data class SearchHit(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String?,
    val match: String,
    val score: Double,
    val excerpt: String,
    val excerptStartLine: Int,
    val kind: String? = null,
)

data class SearchResponse(val query: String, val hits: List<SearchHit>)

/**
 * A span of one file from startLine to endLine, with its language and code.
 */
data class CodeSpanResponse(val file: String, val startLine: Int, val endLine: Int, val language: String, val code: String)

data class SymbolResponse(
    val id: String,
    val name: String,
    val kind: String,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)

/**
 * A class's own symbol beside its members, both as SymbolResponse.
 */
data class ClassResponse(val symbol: SymbolResponse, val members: List<SymbolResponse>)

/** Where a function is called from. */
data class ReferenceResponse(val caller: FlowNode, val line: Int)

/**
 * The symbol a reference list is for, with each caller and the line of its call.
 */
data class ReferencesResponse(val symbol: FlowNode, val references: List<ReferenceResponse>)

/** Which files use the code of [path], and which files it uses, with how many calls each. */
data class FileUsagesResponse(val path: String, val usedBy: Map<String, Int>, val uses: Map<String, Int>)

/** A line of code that may have written a log line. */
data class OriginResponse(val file: String, val line: Int, val score: Double, val excerpt: String, val excerptStartLine: Int)

data class ProjectResponse(val path: String, val name: String, val openedAt: Long, val indexed: Boolean)

/**
 * calls are plain strings here, unlike the FlowEdge links of the graph.
 */
data class ParseResponse(val language: String, val symbols: List<SymbolResponse>, val calls: List<String>)

/** A file or folder that changed; [author] names the agent that changed it, null when unknown. */
data class FileChangeResponse(val path: String, val directory: Boolean = false, val author: String? = null)

/** One batch of changes under the open folder; [seq] lets a reader resume after it, [reset] says batches were missed. */
data class ChangesResponse(val seq: Long, val changes: List<FileChangeResponse>, val reset: Boolean = false)
