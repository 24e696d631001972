/*
 * Values of code walkthroughs: an activity diagram of one function's steps linked by labelled
 * edges, a sequence diagram of calls, an evaluation of a walk with named inputs, streamed
 * explanation events, and a diagram document whose payload has no fixed type. WalkEvaluation
 * reuses ActivityNode for its steps, so both share one step shape.
 */
package com.altatix.client.response

/** One function's steps in code order, from start to end. */
data class ActivityDiagram(val symbolId: String, val label: String, val file: String, val nodes: List<ActivityNode>, val edges: List<ActivityEdge>, val notes: List<String>)
data class ActivityNode(val id: String, val title: String, val kind: String, val line: Int, val endLine: Int)
/**
 * from and to hold the ids of ActivityNode entries of the same diagram.
 */
data class ActivityEdge(val id: String, val from: String, val to: String, val label: String, val kind: String)

/** Who calls whom in call order from [symbolId]; [summary] is the AI's telling. */
data class SequenceDiagram(val symbolId: String, val participants: List<String>, val messages: List<SequenceMessage>, val summary: String = "")
data class SequenceMessage(val from: String, val to: String, val label: String, val line: Int)

/** What the AI says a walk through [symbolId] with [inputs] does. */
data class WalkEvaluation(val symbolId: String, val inputs: Map<String, String>, val steps: List<ActivityNode>, val answer: String)

/** One event of an explanation: [type] is step, error or done. */
data class WalkEvent(val type: String, val symbol: String, val text: String)

/** A checked diagram with the index revision it was read from. */
data class DiagramDocument(val diagramId: String, val kind: String, val title: String, val renderer: String, val workspaceRoot: String, val indexRevision: String, val payload: Any)

data class CodeLocation(val file: String, val line: Int)
