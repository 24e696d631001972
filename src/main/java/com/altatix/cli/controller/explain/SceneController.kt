/*
 * Exposes SceneManager over HTTP by attaching GET and POST handlers to a Ktor Route when register
 * is called. Each handler takes its input from a query parameter, a path segment or a JSON request
 * body, asks SceneManager for a result and sends it back with call.json. Most results are produced
 * inside boards.generated, while the function, evidence and service-source endpoints call
 * SceneManager directly.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.scene.SceneManager
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.supercanvas.canvas.CanvasManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Holds no state of its own, and no route exists until register has been given a Route.
 */
class SceneController(private val scenes: SceneManager, private val boards: CanvasManager) {
    fun register(routes: Route) {
    routes.get("/api/scene/infra") {
        call.json(boards.generated { scenes.infrastructure(call.query("root")) })
    }
    routes.post("/api/scene/run") {
        call.json(boards.generated {
            scenes.run(call.body(WalkEvalRequest::class.java))
        })
    }
    routes.get("/api/scene/function") {
        call.json(scenes.function(call.query("symbol")))
    }
    routes.get("/api/scene/tour") {
        call.json(boards.generated { scenes.tour() })
    }
    routes.get("/api/scene/impact") {
        val json = boards.generated {
            // Blank query values are passed on as null
            val base = call.query("base").takeIf { it.isNotBlank() }
            val head = call.query("head").takeIf { it.isNotBlank() }
            val symbol = call.query("symbol").takeIf { it.isNotBlank() }
            scenes.impact(base, head, symbol)
        }
        call.json(json)
    }
    routes.get("/api/scene/schema") {
        call.json(boards.generated { scenes.schema(call.query("root")) })
    }
    routes.get("/api/scene/history") {
        call.json(boards.generated { scenes.history() })
    }
    routes.get("/api/scene/trace/{id}") {
        // A missing id is passed on as an empty string, not as null.
        call.json(boards.generated { scenes.trace(call.parameters["id"].orEmpty()) })
    }
    routes.post("/api/scene/evidence") {
        // Unlike the sequence endpoint, this body is read outside any boards.generated block, with
        // the same 4_000_000 argument.
        val request = call.body(EvidenceRequest::class.java, 4_000_000)
        call.json(scenes.evidence(request))
    }
    routes.get("/api/scene/services") {
        call.json(scenes.serviceSources())
    }
    routes.get("/api/scene/services/scene") {
        call.json(boards.generated { scenes.services(call.query("source")) })
    }
    routes.post("/api/scene/sequence") {
        call.json(boards.generated {
            // The body is read inside the generated block, so its parsing runs within
            // boards.generated.
            val body = call.body(SequenceDiagram::class.java, 4_000_000)
            scenes.sequence(body)
        })
    }
  }
}
