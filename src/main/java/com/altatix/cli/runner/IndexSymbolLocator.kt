/*
 * Answers debugger questions about which function encloses a file line by reading that file's
 * outline from the code index, fetched fresh on every lookup. All three lookups share
 * `functionAt`, and any exception from the index yields null.
 */
package com.altatix.cli.runner

import com.altatix.client.response.SymbolResponse
import com.altatix.debugger.SymbolLocator
import com.altatix.workspace.CodeIndex

class IndexSymbolLocator(
    private val index: () -> CodeIndex,
) : SymbolLocator {
    override fun symbolAt(
        file: String,
        line: Int,
    ): String? = functionAt(file, line)?.id

    override fun functionLines(
        file: String,
        line: Int,
    ): IntRange? = functionAt(file, line)?.let { IntRange(it.startLine, it.endLine) }

    override fun functionName(
        file: String,
        line: Int,
    ): String? = functionAt(file, line)?.name

    private fun functionAt(
        file: String,
        line: Int,
    ): SymbolResponse? =
        try {
            index()
                .outline(file)
                .filter { it.callable && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
        } catch (e: Exception) {
            null
        }
}
