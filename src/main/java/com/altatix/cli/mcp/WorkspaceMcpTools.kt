/*
 * Publishes the open folder over MCP. Tools, the folder and the review range come from functions
 * read on every call, so switching folders needs no new instance. A client gets four things:
 * prompts with the range default filled in, a refusal when its folder does not overlap the open
 * one, and instructions that name the open path.
 */
package com.altatix.cli.mcp

import com.altatix.ai.agent.AgentTool
import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpSession
import com.altatix.mcp.McpTools
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * [McpTools] over the folder the app has open: the agent's own tools, and a
 * refusal when no folder is open or a client names a folder outside the open one.
 */
internal class WorkspaceMcpTools(
    private val root: () -> Path?,
    private val served: () -> List<AgentTool>,
    private val offered: List<McpPrompt> = WtfcodePrompts.ALL,
    private val targets: suspend () -> Pair<String, String>? = { null },
) : McpTools {
    override fun tools(): List<AgentTool> = served()

    // A range left out is the one git suggests for the open folder, when it suggests one.
    override suspend fun prompts(): List<McpPrompt> {
        // The elvis returns the prompts unchanged when no folder is open, and targets is then
        // never called. It does the same when targets yields null, which is its default.
        val (base, head) = root()?.let { targets() } ?: return offered
        // Only the text after the bar changes. With base main and head feature, {{range|you just
        // made}} becomes {{range|main..feature}}, while {{target}} and {{error}} stay as they are.
        return offered.map { it.copy(body = it.body.replace(Regex("""\{\{range\|[^}]*}}"""), "{{range|$base..$head}}")) }
    }

    override fun refusal(session: McpSession): String? {
        val open = root() ?: return "WTFCode has no folder open. Open the folder you are working in, in WTFCode, then call again."
        // Once a folder is open, a client that names no folder, or an unparsable one, is never
        // refused.
        val asked = folder(session) ?: return null
        // Containment works both ways, so a subfolder or a parent of the open folder passes.
        // Path.startsWith compares whole name elements, so /a/bc does not match /a/b.
        if (asked.startsWith(open) || open.startsWith(asked)) return null
        return "WTFCode has $open open, not $asked. Open $asked in WTFCode first (its folder switcher), then call again."
    }

    override fun instructions(session: McpSession): String {
        val open = root()
        val reads =
            "WTFCode has indexed the codebase: its static call graph across every language, each class's " +
                "structure, the codebase map's layers and modules, the tests of each file, and Git changes read as " +
                "review cases. Use these tools for what grep and reading files answer badly: who calls a function " +
                "and what it calls (find_references), what a change reaches (describe_impact), which tests exercise " +
                "a file (find_tests), how the codebase is laid out (describe_architecture, describe_start_here), " +
                "the chain of calls between two places (connection_path). Keep reading and editing files with your " +
                "own tools. A symbol_id from one tool is what the others take."
        return if (open == null) {
            "No folder is open in WTFCode yet: the tools answer once one is. $reads"
        } else {
            "WTFCode has $open open; paths are relative to it. $reads"
        }
    }

    /** The folder a client named, normalized, or null when it named none or named an invalid path. */
    private fun folder(session: McpSession): Path? =
        session.folder?.let { name ->
            try {
                Path.of(name).toAbsolutePath().normalize()
            } catch (e: InvalidPathException) {
                null
            }
        }
}
