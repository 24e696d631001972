package com.altatix.cli

import com.altatix.navigation.IndexCallers

/**
 * Callers of the function at the given position, from the workspace call chain. Null if there is no
 * call chain or its focus node is missing.
 */
internal suspend fun App.navigationCallers(file: String, line: Int, character: Int): IndexCallers? {
    val chain = workspace.callChainAt(file, line, character, false, 1, "callers") ?: return null
    val focus = chain.focus ?: return null
    val fileOf = chain.nodes.associate { it.id to it.file }
    val callers = chain.edges
        .filter { it.to == focus.id && it.type == "call" }
        .mapNotNull { edge -> fileOf[edge.from]?.let { it to edge.line } }
    // A label such as "parse()" becomes "parse".
    return IndexCallers(focus.label.removeSuffix("()"), callers)
}
