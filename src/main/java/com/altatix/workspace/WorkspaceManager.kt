/*
 * Declares what the rest of the program may ask of the open folder: opening, taking over,
 * releasing and rescanning it, and reading its tree, files, symbols, references, call chains and
 * origins. Callers go through this interface, while the file watcher and the tests use
 * DefaultWorkspaceManager, whose refresh takes changed paths. Most reads are plain functions over
 * [index]; the ones marked suspend must be called from a coroutine.
 */
package com.altatix.workspace

import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.OriginResponse
import com.altatix.client.response.ParseResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SubgraphResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.logindexer.OriginQuery
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** The open folder: its files, its index and what is read from them. Paths are relative to [root]. */
interface WorkspaceManager {
    /**
     * Null while no folder is open; the file watcher and the agent listing stop there.
     */
    val root: Path?
    val index: CodeIndex

    fun status(): IndexStatusResponse
    /**
     * Unlike [status], which answers once, this is a flow that a caller collects to see each
     * status as it changes.
     */
    fun statuses(): Flow<IndexStatusResponse>
    fun isIndexed(root: String): Boolean

    /** Opens [root] and indexes it; [remember] lists it among the projects. */
    suspend fun open(root: Path, remember: Boolean = false): GraphResponse

    /** Opens [root] even while another window holds it. */
    suspend fun takeOver(root: Path, remember: Boolean = false): GraphResponse
    suspend fun rescan(reparse: Boolean = false): GraphResponse
    suspend fun rebuild(full: Boolean = true): GraphResponse

    /** Gives the folder up when [token] is this window's; false otherwise. */
    fun release(token: String): Boolean
    fun forgetTree()
    suspend fun tree(): TreeResponse
    fun dirs(path: String?): DirsResponse
    suspend fun file(path: String, raw: Boolean = false): ByteArray
    suspend fun search(query: String, limit: Int = 8): SearchResponse
    suspend fun code(id: String): CodeSpanResponse?
    suspend fun lines(file: String, start: Int, end: Int): CodeSpanResponse?
    fun symbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse>
    /**
     * Any name in [names] may come back mapped to null, so callers must handle a name left
     * unresolved; [near] is optional.
     */
    fun resolveNames(names: List<String>, near: String?): Map<String, SymbolResponse?>
    fun definitions(name: String, file: String?): List<SymbolResponse>
    fun outline(file: String): List<SymbolResponse>
    fun classInfo(id: String): ClassResponse?
    fun references(symbol: String): ReferencesResponse?
    fun fileKinds(): Map<String, Int>
    fun fileUsages(path: String, folder: Boolean): FileUsagesResponse?
    fun callChain(id: String, depth: Int?, direction: String): SubgraphResponse
    fun callChainAt(file: String, line: Int, character: Int, declaration: Boolean, depth: Int?, direction: String): SubgraphResponse
    suspend fun origins(query: OriginQuery): List<OriginResponse>
    fun projects(): List<ProjectResponse>
    fun forgetProject(path: String, deleteIndex: Boolean)
    fun createProjectFolder(parent: Path, name: String): Path
    fun parseSnippet(language: String, source: String): ParseResponse
}
