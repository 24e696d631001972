/*
 * Exposes board generation and saved-board storage as HTTP routes on a Ktor route tree.
 * SupercanvasManager handles generation, streaming, suggestions, intent, composition, layouts and
 * revision. CanvasManager handles templates, saved boards and uploaded assets. The board-scene
 * route uses both managers: the scene is built by SupercanvasManager inside canvases.generated.
 * Each handler decodes a body, query value or path id, calls the managers, and answers with JSON,
 * server-sent events or raw asset bytes. No state is kept between requests beyond the two injected
 * managers.
 */
package com.altatix.cli.controller.explain

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.http.sse
import com.altatix.supercanvas.SupercanvasManager
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

class SupercanvasController(
    private val boards: SupercanvasManager,
    private val canvases: CanvasManager
) {

    /**
     * Paths are written out in full here, so any prefix or plugins come from the Route passed in.
     */
    fun register(routes: Route) {
        routes.post("/api/supercanvas") {
            val req = body(call, BoardRequest::class.java)
            json(call, boards.generate(req))
        }
        routes.post("/api/supercanvas/stream") {
            // Each event goes out with its own type as the SSE event name and the whole event as
            // the data, so clients can listen per event type.
            sse(call, boards.stream(body(call, BoardRequest::class.java))) { sse, ev ->
                sse.send(ev.type, ev)
            }
        }
        routes.get("/api/supercanvas/suggest") {
            json(call, boards.suggest(query(call, "q")))
        }
        routes.post("/api/supercanvas/understand") {
            json(call, boards.understand(body(call, IntentRequest::class.java)))
        }
        routes.post("/api/supercanvas/compose") {
            sse(call, boards.compose(body(call, ComposeRequest::class.java))) { sse, ev ->
                sse.send(ev.type, ev)
            }
        }

        routes.get("/api/supercanvas/layouts") { json(call, boards.layouts()) }
        routes.post("/api/supercanvas/revise") {
            // The body is read and size-checked before the stream starts, so a body over 8,000,000
            // bytes fails as an ordinary error and never as a half-sent stream.
            val req = body(call, ReviseRequest::class.java, maxRequestBodyBytes = 8_000_000)
            sse(call, boards.revise(req)) { sse, ev -> sse.send(ev.type, ev) }
        }

        routes.post("/api/scene/board") {
            json(
                call,
                canvases.generated {
                    // canvases.generated receives the scene-building call as a block, and its
                    // return value is what gets serialised as the response.
                    boards.scene(body(call, BoardSceneRequest::class.java, maxRequestBodyBytes = 4_000_000))
                }
            )
        }

        routes.get("/api/supercanvas/templates") { json(call, canvases.templates()) }
        routes.get("/api/supercanvas/boards") { json(call, canvases.list()) }
        routes.post("/api/supercanvas/boards") {
            json(call, canvases.create(body(call, CanvasCreate::class.java, maxRequestBodyBytes = 8_000_000)))
        }
        // Turn a scene into an editable board.
        routes.post("/api/supercanvas/boards/scene") {
            json(
                call,
                canvases.scene(body(call, CanvasSceneRequest::class.java, maxRequestBodyBytes = 8_000_000))
            )
        }
        // Save a scene as an editable board.
        routes.post("/api/supercanvas/boards/from-scene") {
            json(
                call,
                canvases.fromScene(body(call, SceneBoardRequest::class.java, maxRequestBodyBytes = 8_000_000))
            )
        }
        routes.get("/api/supercanvas/boards/{id}") {
            // A missing id becomes the empty string, so CanvasManager, not the route, decides how
            // an empty or unknown id fails.
            json(call, canvases.open(call.parameters["id"].orEmpty()))
        }
        routes.put("/api/supercanvas/boards/{id}") {
            val id = call.parameters["id"].orEmpty()
            json(call, canvases.save(id, body(call, CanvasSave::class.java, maxRequestBodyBytes = 8_000_000)))
        }
        routes.delete("/api/supercanvas/boards/{id}") {
            canvases.delete(call.parameters["id"].orEmpty())
            // This reply is sent only if delete returns without throwing.
            json(call, mapOf("deleted" to true))
        }
        routes.post("/api/supercanvas/boards/{id}/assets") {
            val id = call.parameters["id"].orEmpty()
            // Asset uploads get a larger body limit than the other requests.
            json(
                call,
                canvases.addAsset(id, body(call, CanvasAssetUpload::class.java, maxRequestBodyBytes = 21_000_000))
            )
        }
        // Serve an uploaded asset back out with a long-lived cache header.
        routes.get("/api/supercanvas/assets/{id}") {
            val asset = canvases.asset(call.parameters["id"].orEmpty())
            // The max-age of 31536000 seconds is 365 days, and immutable stops browsers from
            // revalidating, so the bytes behind an asset id are expected never to change.
            call.response.header("Cache-Control", "private, max-age=31536000, immutable")
            // ContentType.parse throws on a malformed stored media type.
            call.respondBytes(asset.bytes, ContentType.parse(asset.mediaType))
        }
    }
}
