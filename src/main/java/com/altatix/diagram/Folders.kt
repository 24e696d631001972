/*
 * Helpers the diagram managers share for finding folders by file suffix and reading files, using
 * workspace-relative '/' paths with "" for the top; the listings are empty with no folder open.
 */
package com.altatix.diagram

import com.altatix.workspace.WorkspaceManager

/** The folders of the open workspace ("" for its top) that directly hold a file ending in [suffix]. */
internal fun WorkspaceManager.foldersWith(suffix: String): List<String> =
    if (root == null) emptyList()
    else index.tree().files.filter { it.endsWith(suffix) }.map { it.substringBeforeLast('/', "") }.distinct().sorted()

/** The nearest of [roots] holding [file], the file's own folder first. */
internal fun nearestRoot(roots: List<String>, file: String): String? {
    // Walks up from the file's own folder: infra/prod/main.tf with roots [infra] tries infra/prod,
    // then infra; the top "" is tried last, before null.
    var dir = file.trim('/').substringBeforeLast('/', "")
    while (true) {
        if (dir in roots) return dir
        if (dir.isEmpty()) return null
        dir = dir.substringBeforeLast('/', "")
    }
}

/** Files of [root] (directly in it) ending in [suffix], in name order. */
internal fun WorkspaceManager.filesIn(root: String, suffix: String): List<String> =
    if (this.root == null) emptyList()
    else index.tree().files.filter { it.endsWith(suffix) && it.substringBeforeLast('/', "") == root.trim('/') }.sorted()

/** The text of a workspace file, read from disk. */
internal fun WorkspaceManager.text(path: String): String = root!!.resolve(path).toFile().readText()
