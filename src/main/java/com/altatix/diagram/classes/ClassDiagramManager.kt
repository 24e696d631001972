/*
 * Builds a class diagram from the workspace symbol index. Each class under the path gains extends
 * links from names in its header and uses links from its members' call edges. The shown classes
 * are then either all of those or one focus class with its direct neighbours, and only links
 * between shown classes survive.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassLink
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.WorkspaceManager

/** Class diagrams read off the workspace index: classes, their members, and who extends or calls whom. */
class ClassDiagramManager(private val workspace: WorkspaceManager) {
    /** The classes under [path] ("" for all), or [focus] and its neighbours; null without a folder or a focus found. */
    fun diagram(path: String, focus: String?): ClassDiagram? {
        val root = workspace.root ?: return null
        val index = workspace.index
        // Classes of the whole workspace, so links can reach outside the path; a focus may bring
        // those neighbours in.
        val classes = index.symbols.filter { it.kind == "class" }
        val under = path.trim('/')
        val inPath = classes.filter { under.isEmpty() || it.file == under || it.file.startsWith("$under/") }
        val byName = classes.groupBy { it.name }
        val links = mutableSetOf<ClassLink>()
        for (type in inPath) {
            // A supertype is named in the header, before the body opens: at the first '{', or in Python
            // at the declaration line's ':'.
            val lines = runCatching { root.resolve(type.file).toFile().readLines() }.getOrDefault(emptyList())
            val python = type.file.endsWith(".py")
            // startLine is 1-based; a Python header is its first line, and in other languages it
            // is the whole declaration cut at the first '{'. For class Foo(Base): the text after
            // the name is (Base), linking Foo to every class named Base.
            val header = lines.drop(type.startLine - 1).take(if (python) 1 else type.endLine - type.startLine + 1)
                .joinToString(" ").substringBefore(if (python) ':' else '{').substringAfter(type.name)
            // Every identifier there counts, parameters and keywords too, but only names of
            // indexed classes make links.
            Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(header).map { it.value }.filter { it != type.name }.distinct()
                .forEach { name -> byName[name]?.forEach { links += ClassLink(type.id, it.id, "extends") } }
            // A call from a member into another class's member is a use.
            index.symbols.filter { it.owner == type.qualified && it.file == type.file && it.callable }.forEach { member ->
                index.edges(member.id, true).mapNotNull { index.node(it.to) }.forEach { callee ->
                    classes.filter { it.qualified == callee.owner && it.file == callee.file && it.id != type.id }
                        .forEach { links += ClassLink(type.id, it.id, "uses") }
                }
            }
        }
        val shown = if (focus == null) inPath else {
            // Matches an id or a plain name, the first in index order; none found gives null.
            val focused = classes.firstOrNull { it.id == focus || it.name == focus } ?: return null
            val near = links.filter { it.from == focused.id || it.to == focused.id }.flatMap { listOf(it.from, it.to) }.toSet() + focused.id
            classes.filter { it.id in near }
        }
        val ids = shown.map { it.id }.toSet()
        val boxes = shown.map { type ->
            ClassBox(type.id, type.name, type.file, type.startLine,
                index.symbols.filter { it.owner == type.qualified && it.file == type.file }.map { it.name })
        }
        return ClassDiagram(under, focus, boxes, links.filter { it.from in ids && it.to in ids })
    }

    // Members name their class with its enclosing classes, as Outer.Inner.
    private val SymbolResponse.qualified get() = if (owner.isEmpty()) name else "$owner.$name"
}
