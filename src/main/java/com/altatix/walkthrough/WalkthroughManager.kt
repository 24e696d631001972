/*
 * Builds walkthroughs of a function from the workspace's call index and source: a depth-limited
 * call sequence, the shortest call path to a named function, a line-by-line activity diagram and
 * guessed inputs. The AI only narrates these results. drawSequence tells a six-deep sequence once
 * per symbol and focus, evaluate sets a told run beside the activity nodes, and explain streams
 * one telling per participant of a two-deep sequence.
 */
package com.altatix.walkthrough

import com.altatix.ai.AiModels
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.*
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.ConcurrentHashMap

typealias WalkthroughManager = DefaultWalkthroughManager

/** Reads the call graph and the code; the AI tells sequences, walks and explanations. */
class DefaultWalkthroughManager(private val workspace: WorkspaceManager, private val models: () -> AiModels) {
    /**
     * Keyed by symbol and focus; an entry is replaced only when fresh is asked.
     */
    private val drawn = ConcurrentHashMap<String, SequenceDiagram>()

    // The function and what it calls.
    suspend fun structure(symbol: String) = workspace.callChain(symbol, 1, "out")

    // Depth first in call order; each function's calls are followed once.
    suspend fun sequence(symbol: String, depth: Int): SequenceDiagram? {
        val index = workspace.index
        if (index.node(symbol) == null) return null
        val messages = mutableListOf<SequenceMessage>()
        // Root first, then callees in the order first reached; it becomes the participant list.
        val seen = linkedSetOf(symbol)
        fun walk(id: String, left: Int) {
            // Sorted by source line so messages follow call order; a depth of zero or less gives
            // the root alone and no messages.
            if (left > 0) for (edge in index.edges(id, true).sortedBy { it.line }) {
                messages += SequenceMessage(id, edge.to, edge.label, edge.line)
                // Each call is a message even to a function seen before, but only a first visit
                // recurses. With depth 2, A calling B then C and B calling A gives A→B, B→A, A→C.
                if (seen.add(edge.to)) walk(edge.to, left - 1)
            }
        }
        walk(symbol, depth)
        return SequenceDiagram(symbol, seen.toList(), messages)
    }

    // Functions that call some and that none call.
    suspend fun entries(): List<FlowNode> = workspace.index.let { index ->
        index.graph.nodes.filter { index.edges(it.id, false).isEmpty() && index.edges(it.id, true).isNotEmpty() }
    }

    // A value for each parameter of the signature: its default, else one that fits its type.
    suspend fun suggestInputs(symbol: String): Map<String, String> {
        val code = workspace.code(symbol)?.code ?: return emptyMap()
        // Example: "(count: Int = 3, flag: Boolean)" gives count to "3" and flag to "true";
        // without a '(' the map is empty.
        return code.substringAfter('(', "").substringBefore(')').split(',').map { it.trim() }.filter { it.isNotEmpty() }.associate { p ->
            val type = p.lowercase()
            // The key is the last word before ':' or '=', so "val count: Int" keys as count.
            p.substringBefore('=').substringBefore(':').trim().substringAfterLast(' ') to when {
                '=' in p -> p.substringAfter('=').trim()
                NUMBER.containsMatchIn(type) -> "1"
                "bool" in type -> "true"
                else -> "\"\""
            }
        }
    }

    suspend fun drawSequence(symbol: String, focus: String, fresh: Boolean): SequenceDiagram? {
        val key = "$symbol\n$focus"
        if (!fresh) drawn[key]?.let { return it }
        val plain = sequence(symbol, 6) ?: return null
        val told = models().ask("Tell this call sequence to a newcomer, one line a step. $focus",
            plain.messages.joinToString("\n") { "${it.from} calls ${it.to} at line ${it.line}" }).text
        return plain.copy(summary = told).also { drawn[key] = it }
    }

    // Each line of code that does something is a step; branches are decisions.
    suspend fun activity(symbol: String): ActivityDiagram {
        val node = workspace.index.node(symbol) ?: throw WorkspaceException(404, "That function is not in the index")
        // The first code line is skipped and index i maps to startLine + i, so with startLine 10
        // the third line becomes 12. Lines of only braces, parentheses or semicolons, and comment
        // lines, are dropped.
        val steps = workspace.code(symbol)?.code.orEmpty().lines().withIndex().drop(1)
            .map { (i, text) -> node.startLine + i to text.trim() }
            .filter { (_, text) -> text.trim('{', '}', ')', ';').isNotEmpty() && !text.startsWith("//") && !text.startsWith("#") }
            .map { (line, text) ->
                val kind = if (DECISION.containsMatchIn(text)) "decision" else if (END.containsMatchIn(text)) "end" else "action"
                // A line starting a branch counts as a decision before return, throw or raise is
                // checked.
                ActivityNode("n$line", text, kind, line, line)
            }
        val nodes = listOf(ActivityNode("start", node.label, "start", node.startLine, node.startLine)) + steps +
            ActivityNode("end", "end", "end", node.endLine, node.endLine)
        // Edges chain nodes in listed order, so a decision has one outgoing edge like any action.
        val edges = nodes.zipWithNext { a, b -> ActivityEdge("${a.id}-${b.id}", a.id, b.id, "", "next") }
        return ActivityDiagram(symbol, node.label, node.file, nodes, edges, emptyList())
    }

    // The shortest call path from the function to one named [name].
    suspend fun journey(symbol: String, name: String): SubgraphResponse? {
        val index = workspace.index
        val start = index.node(symbol) ?: return null
        // Each reached function maps to the edge that first reached it; the root's null ends the
        // walk back.
        val came = mutableMapOf<String, FlowEdge?>(symbol to null)
        val queue = ArrayDeque(listOf(symbol))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // Matched on label; if the root carries the name, the path is empty.
            if (index.node(id)?.label == name) {
                // With A→B→C and C matching, came yields B→C, then A→B, then null, reversed to
                // A→B, B→C.
                val path = generateSequence(came[id]) { came[it.from] }.toList().reversed()
                return SubgraphResponse(start, listOf(start) + path.mapNotNull { index.node(it.to) }, path)
            }
            for (edge in index.edges(id, true)) if (edge.to !in came) {
                came[edge.to] = edge
                queue += edge.to
            }
        }
        return null
    }

    suspend fun evaluate(request: WalkEvalRequest): WalkEvaluation? {
        val code = workspace.code(request.symbol) ?: return null
        val answer = models().ask("Walk through this code with these inputs: which steps run, in order, and what comes out.",
            "Inputs: ${request.inputs}\n\n${code.code}").text
        // activity throws WorkspaceException when the function has code but no index node.
        return WalkEvaluation(request.symbol, request.inputs, activity(request.symbol).nodes, answer)
    }

    // The function and what it calls, one AI telling each, stopping once the reader is gone.
    suspend fun explain(request: WalkthroughRequest, isCancelled: () -> Boolean, emit: (WalkEvent) -> Unit) {
        val sequence = sequence(request.symbol, 2) ?: return emit(WalkEvent("error", request.symbol, "That function is not in the index"))
        for (id in sequence.participants) {
            // Checked before each AI call; a cancelled walk sends no done event.
            if (isCancelled()) return
            val code = workspace.code(id)?.code ?: continue
            emit(WalkEvent("step", id, models().ask("Explain this function to a newcomer in a few sentences. ${request.question}", code).text))
        }
        emit(WalkEvent("done", request.symbol, ""))
    }

    private companion object {
        val DECISION = Regex("^(} *)?(if|else|elif|when|switch|case|for|while|try|catch|except)\\b")
        val END = Regex("^(return|throw|raise)\\b")
        val NUMBER = Regex("int|long|num|float|double")
    }
}
