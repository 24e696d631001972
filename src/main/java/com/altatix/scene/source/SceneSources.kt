/*
 * Declares where scenes get their facts: CallGraph answers symbol and call questions, and
 * SceneSources adds diagrams, recordings, history and files. A nullable return means that source
 * is missing, which SceneManager turns into a 404. The data classes only carry values between a
 * source and the scenes built from them.
 */
package com.altatix.scene.source

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.*
import com.altatix.client.timeline.TimelineResponse

/** The functions of the open folder and the calls between them. */
interface CallGraph {
    suspend fun declarations(file: String): List<SymbolResponse>
    suspend fun symbol(id: String): CodeSymbol?
    suspend fun calls(symbolId: String): List<CodeCall>
    suspend fun changed(files: Collection<String>): Set<String>
}

/**
 * startLine becomes an actor's line in SceneManager.
 */
data class CodeSymbol(val id: String, val name: String, val file: String, val startLine: Int, val endLine: Int)
/**
 * line is 1-based; evidence indexes a file's lines with line - 1.
 */
data class CodeCall(val from: String, val to: String, val label: String, val line: Int, val confidence: Double)
data class FileFacts(val path: String, val module: String, val layer: String, val category: String, val lines: Int)
data class FileCall(val from: String, val to: String, val calls: Int)
data class CodeFiles(val files: List<FileFacts>, val calls: List<FileCall>)

/**
 * trace parses each text as JSON whose elements are call and return events.
 */
data class RecordingPages(val texts: List<String>, val cut: Boolean)

/** Where scenes get their facts; a source that is missing gives null. */
interface SceneSources : CallGraph {
    suspend fun infra(root: String): InfraDiagram?
    suspend fun activity(symbolId: String): ActivityDiagram?
    suspend fun evaluate(request: WalkEvalRequest): WalkEvaluation?
    suspend fun tour(): MapTourResponse?
    suspend fun impact(base: String?, head: String?, symbol: String?): ImpactResponse?
    suspend fun files(): CodeFiles
    suspend fun schema(root: String): DatabaseDiagram?
    suspend fun timeline(): TimelineResponse?
    suspend fun tree(index: Int): List<String>
    suspend fun recording(id: String): RecordingResponse?
    suspend fun recordingPages(id: String): RecordingPages?
    suspend fun recordedSource(id: String, connection: String, source: Int): RecordedSourceResponse?
    suspend fun callers(symbolId: String): List<CodeSymbol>
    suspend fun workspaceFiles(): List<String>
    /**
     * null for an unreadable path, which services answers with a 404 and evidence with no quoted
     * lines.
     */
    suspend fun read(path: String): String?
}
