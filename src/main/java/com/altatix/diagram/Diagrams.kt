/*
 * Plain data for a diagram scene: nodes carrying the source span they came from, edges joining
 * node ids, and the index revision the scene was built from.
 */
package com.altatix.diagram

/**
 * Only one kind exists; id holds its lowercase name.
 */
enum class DiagramKind(val id: String) { ACTIVITY("activity") }

enum class DiagramEvidence { STRUCTURAL }

data class DiagramRequest(val kind: DiagramKind, val subject: String, val indexRevision: String)
data class DiagramSource(val file: String, val line: Int, val endLine: Int)
data class DiagramNode(val id: String, val title: String, val kind: String, val source: DiagramSource)
data class DiagramEdge(val id: String, val from: String, val to: String, val label: String, val kind: String)
data class DiagramScene(val id: String, val kind: DiagramKind, val title: String, val evidence: DiagramEvidence, val indexRevision: String,
    val nodes: List<DiagramNode>, val edges: List<DiagramEdge>, val notes: List<String>)
