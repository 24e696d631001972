/*
 * Answers the map's graph questions from whatever index the workspace currently holds: summaries,
 * counts, filtered function lists and subgraphs. Every subgraph comes from one breadth-first walk,
 * reach, and carries only the edges whose two ends are both among the chosen nodes.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphCountsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.SubgraphResponse

/** The views of the call graph that the map shows. */
class GraphQueries(private val workspace: WorkspaceManager) {
    fun summary(): GraphSummaryResponse = summaryOf(workspace.index.graph)

    fun counts(): GraphCountsResponse {
        val index = workspace.index
        // Classes are counted from symbols, because only callable declarations become graph nodes.
        return GraphCountsResponse(index.files.size, index.graph.nodes.size, index.symbols.count { it.kind == "class" }, index.graph.edges.size)
    }

    /** Functions of [file], or under [prefix], whose name holds [q]. */
    fun functions(file: String?, prefix: String, q: String, limit: Int): List<FlowNode> =
        workspace.index.graph.nodes.asSequence()
            .filter { if (file != null) it.file == file else prefix.isEmpty() || it.file == prefix || it.file.startsWith("$prefix/") }
            .filter { q.isBlank() || it.label.contains(q, ignoreCase = true) }
            .take(limit.coerceAtLeast(0)).toList()

    /** The nodes of [ids] and the edges among them. */
    fun nodes(ids: List<String>): SubgraphResponse = subgraph(null, ids.toSet())

    /** A function with its direct callers and callees. */
    fun around(id: String): SubgraphResponse? = neighbourhood(id, Int.MAX_VALUE, depth = 1)

    /** A function and what lies nearest it either way, up to [limit] functions. */
    fun neighbourhood(id: String, limit: Int, depth: Int = Int.MAX_VALUE): SubgraphResponse? {
        val index = workspace.index
        val focus = index.node(id) ?: return null
        // Both directions are followed, so callers and callees are mixed in nearest-first order.
        return subgraph(focus, reach(index, id, depth, outgoing = true, incoming = true, limit))
    }

    private fun subgraph(focus: FlowNode?, ids: Set<String>): SubgraphResponse {
        val index = workspace.index
        // Ids missing from the index are dropped from the nodes; edges are each source's outgoing
        // edges, kept when the target is also chosen.
        return SubgraphResponse(focus, ids.mapNotNull(index::node), ids.flatMap { index.edges(it, true) }.filter { it.to in ids })
    }

    companion object {
        /**
         * Counts nodes per language; a node from a file with no language counts under the empty
         * string.
         */
        fun summaryOf(graph: GraphResponse) = GraphSummaryResponse(
            graph.root, graph.files, graph.nodes.size, graph.edges.size,
            graph.nodes.groupingBy { it.language }.eachCount(),
        )

        /** Breadth first from [id], nearest first, at most [limit] functions and [depth] steps. */
        internal fun reach(index: CodeIndex, id: String, depth: Int, outgoing: Boolean, incoming: Boolean, limit: Int): Set<String> {
            // Insertion order keeps the nearest functions first, with the start id always first.
            val seen = linkedSetOf(id)
            var ring = listOf(id)
            var step = 0
            // step++ < depth runs exactly depth rings: depth 1 gives direct neighbours, and depth
            // 0 gives only the start.
            while (ring.isNotEmpty() && step++ < depth && seen.size < limit) {
                // Ids already seen are not visited again, and once limit is reached the rest are
                // dropped: with limit 3 and A calling B, C and D, the result is A, B, C.
                ring = ring.flatMap { at ->
                    (if (outgoing) index.edges(at, true).map { it.to } else emptyList()) +
                        (if (incoming) index.edges(at, false).map { it.from } else emptyList())
                }.filter { seen.size < limit && seen.add(it) }
            }
            return seen
        }
    }
}
