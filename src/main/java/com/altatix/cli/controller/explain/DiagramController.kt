/*
 * Serves one route that builds an activity diagram for the symbol named in the query. It reads the
 * workspace status, fetches the payload from WalkthroughManager, reads the status again, and
 * refuses with 409 if the root or snapshot moved in between. The payload is then converted into a
 * DiagramScene stamped with the snapshot and passed to the validator, which is SceneInvariants
 * unless another is injected. The response is a DiagramDocument that carries the scene's id, kind
 * and title together with the raw payload.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DiagramDocument
import com.altatix.diagram.DiagramEdge
import com.altatix.diagram.DiagramEvidence
import com.altatix.diagram.DiagramKind
import com.altatix.diagram.DiagramNode
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import com.altatix.diagram.DiagramSource
import com.altatix.diagram.validation.SceneInvariants
import com.altatix.diagram.validation.SceneValidator
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.walkthrough.WalkthroughManager
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * The generated diagrams. A diagram here is a [DiagramScene] built from the
 * index, validated, and returned together with its source payload.
 */
class DiagramController(
    private val workspace: WorkspaceManager,
    private val walkthrough: WalkthroughManager,
    private val validator: SceneValidator = SceneInvariants,
) {
    fun register(routes: Route) {
        routes.get("/api/diagram/scene/activity") {
            // The status must be read before the payload so that the later comparison brackets the
            // whole read.
            val before = workspace.status()
            val payload = walkthrough.activity(call.query("symbol"))
                ?: throw WorkspaceException(404, "That function is not in the index")
            // Reject the answer if the index was swapped while it was being read.
            val after = workspace.status()
            // Both fields are compared. For example, the same snapshot string under a different
            // workspace root still counts as a change and gives 409.
            if (before.root != after.root || before.snapshot != after.snapshot) {
                throw WorkspaceException(409, "The index changed; reopen the diagram")
            }

            // By this point before.snapshot equals after.snapshot, so either one can stamp the
            // scene.
            val scene = payload.toScene(before.snapshot)
            // The request handed to the validator repeats the kind, symbol and revision used to
            // build the scene. check's return value, if any, is discarded.
            validator.check(
                DiagramRequest(DiagramKind.ACTIVITY, payload.symbolId, indexRevision = before.snapshot),
                scene,
            )
            // The renderer is fixed as "structural", matching the STRUCTURAL evidence that toScene
            // sets on every activity scene.
            call.json(
                DiagramDocument(
                    diagramId = scene.id,
                    kind = scene.kind.id,
                    title = scene.title,
                    renderer = "structural",
                    workspaceRoot = before.root,
                    indexRevision = before.snapshot,
                    payload = payload,
                ),
            )
        }
    }
}

/** Builds the activity scene from the payload's nodes and edges. */
private fun ActivityDiagram.toScene(snapshot: String) = DiagramScene(
    id = "activity:$symbolId",
    kind = DiagramKind.ACTIVITY,
    title = label,
    evidence = DiagramEvidence.STRUCTURAL,
    indexRevision = snapshot,
    nodes = nodes.map { node ->
        DiagramNode(
            id = node.id,
            title = node.title,
            kind = node.kind,
            source = DiagramSource(file = file, line = node.line, endLine = node.endLine),
        )
    },
    edges = edges.map { edge ->
        DiagramEdge(id = edge.id, from = edge.from, to = edge.to, label = edge.label, kind = edge.kind)
    },
    notes = notes,
)
