/*
 * Adapts the workspace index to the CallGraph interface: declarations come from the workspace
 * outline, while symbol, call and change lookups run on the IO dispatcher through
 * runInterruptible, so a blocking index read is interrupted if the caller is cancelled.
 */
package com.altatix.cli.explain

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.scene.source.CallGraph
import com.altatix.scene.source.CodeCall
import com.altatix.scene.source.CodeSymbol
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The CallGraph backed by the workspace's index; declarations come from `WorkspaceManager.outline`.
 */
class IndexCallGraph(private val workspace: WorkspaceManager) : CallGraph {

    override suspend fun declarations(file: String): List<SymbolResponse> = workspace.outline(file)

    override suspend fun symbol(id: String): CodeSymbol? = runInterruptible(Dispatchers.IO) {
        workspace.index.node(id)?.let(::symbolOf)
    }

    override suspend fun calls(symbolId: String): List<CodeCall> = runInterruptible(Dispatchers.IO) {
        // Keeps only outgoing edges typed "call", copying each field into a CodeCall.
        workspace.index.edges(symbolId, outgoing = true)
            .filter { it.type == "call" }
            .map { CodeCall(from = it.from, to = it.to, label = it.label, line = it.line, confidence = it.confidence) }
    }

    override suspend fun changed(files: Collection<String>): Set<String> = runInterruptible(Dispatchers.IO) {
        workspace.index.changed(files)
    }

    companion object {
        /**
         * A non-blank owner qualifies the name: owner "Parser" with label "parse" gives
         * "Parser.parse", while a blank owner leaves "parse".
         */
        fun symbolOf(node: FlowNode): CodeSymbol = CodeSymbol(
            id = node.id,
            name = if (node.owner.isBlank()) node.label else "${node.owner}.${node.label}",
            file = node.file,
            startLine = node.startLine,
            endLine = node.endLine,
        )
    }
}
