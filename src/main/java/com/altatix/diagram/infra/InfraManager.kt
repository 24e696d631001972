/*
 * Turns a Terraform root's .tf files into diagram nodes and references by scanning lines, not by
 * parsing HCL. blocks tracks brace depth to cut each top-level resource, data or module block out
 * with its body, and diagram searches those bodies for dotted names matching another block's id.
 */
package com.altatix.diagram.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraNode
import com.altatix.client.response.InfraReference
import com.altatix.diagram.filesIn
import com.altatix.diagram.foldersWith
import com.altatix.diagram.nearestRoot
import com.altatix.diagram.text
import com.altatix.workspace.WorkspaceManager

/** Terraform roots of the workspace (folders holding .tf files) and the diagram of one, read off its HCL. */
class InfraManager(private val workspace: WorkspaceManager) {
    fun roots(): List<String> = workspace.foldersWith(".tf")

    fun rootFor(file: String): String? = nearestRoot(roots(), file)

    fun diagram(root: String): InfraDiagram? {
        // A folder with no .tf files directly in it gives null.
        val files = workspace.filesIn(root, ".tf").ifEmpty { return null }
        val blocks = files.flatMap { blocks(it, workspace.text(it)) }
        val ids = blocks.map { it.first.id }.toSet()
        val references = blocks.flatMap { (node, body) ->
            // Bodies name others as type.name, data.type.name or module.name.
            REFERENCE.findAll(body).map { it.value.split('.') }.mapNotNull { parts ->
                val id = if (parts[0] == "data" || parts[0] == "module") parts.take(if (parts[0] == "data") 3 else 2).joinToString(".") else parts.take(2).joinToString(".")
                id.takeIf { it in ids && it != node.id }?.let { InfraReference(node.id, it) }
            }.distinct().toList()
        }
        return InfraDiagram(root.trim('/'), files, blocks.map { it.first }, references)
    }

    /** The top-level resource, data and module blocks of one file, each with its body. */
    private fun blocks(file: String, text: String): List<Pair<InfraNode, String>> {
        val out = mutableListOf<Pair<InfraNode, String>>()
        var depth = 0
        var open: Pair<InfraNode, StringBuilder>? = null
        text.lines().forEachIndexed { i, line ->
            val code = line.substringBefore('#').substringBefore("//")
            // Headers count only at depth 0, so nested blocks stay in their parent's body.
            if (depth == 0) HEADER.find(code)?.let { m ->
                val (kind, first, second) = m.destructured
                val node = when (kind) {
                    "module" -> InfraNode("module.$first", kind, "module", first, file, i + 1, null)
                    "data" -> InfraNode("data.$first.$second", kind, first, second, file, i + 1, null)
                    else -> InfraNode("$first.$second", kind, first, second, file, i + 1, null)
                }
                open = node to StringBuilder()
            }
            // The header line is included too, which is why output cuts the body after its first
            // '{'.
            open?.second?.appendLine(code)
            depth += code.count { it == '{' } - code.count { it == '}' }
            // Depth back at 0 closes the open block, and the clamp keeps a stray '}' from driving
            // depth negative.
            if (depth <= 0) {
                depth = 0
                open?.let { (node, body) ->
                    val source = if (node.kind == "module") SOURCE.find(body)?.groupValues?.get(1) else null
                    out += node.copy(source = source) to body.toString().substringAfter('{')
                }
                open = null
            }
        }
        return out
    }

    private companion object {
        /**
         * A kind, then one quoted label for module or two for resource and data.
         */
        val HEADER = Regex("^\\s*(resource|data|module)\\s+\"([^\"]+)\"(?:\\s+\"([^\"]+)\")?\\s*\\{")
        val SOURCE = Regex("\\bsource\\s*=\\s*\"([^\"]+)\"")
        val REFERENCE = Regex("\\b(?:data\\.)?[a-z][a-z0-9_-]*\\.[A-Za-z_][A-Za-z0-9_-]*(?:\\.[A-Za-z_][A-Za-z0-9_-]*)?")
    }
}
