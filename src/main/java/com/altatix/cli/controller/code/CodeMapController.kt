package com.altatix.cli.controller.code

import com.altatix.client.request.HealthInputRequest
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.request.InspectFocusRequest
import com.altatix.client.request.InspectSummarizeRequest
import com.altatix.client.request.KnowledgeHideRequest
import com.altatix.codemap.CodeMapManager
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.websocket.awaitClose
import com.altatix.websocket.forward
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.socket
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP controller for the code map: structure, inspect, summary, path, tour, search, explain, overview,
 * health, knowledge, domains and impact.
 */
class CodeMapController(private val codemap: CodeMapManager) {
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun register(routes: Route) {
        routes.get("/api/codemap") {
            val level = call.query("level").ifBlank { "module" }
            // A blank level falls back to module, and any value other than module or file is
            // refused with a 400 before the map is built.
            if (level != "module" && level != "file") throw WorkspaceException(400, "level is module or file")
            val scope = call.query("scope")
            // A missing or non-numeric limit falls back to 300.
            val limit = call.query("limit").toIntOrNull() ?: 300
            // Only the exact string true turns this on; true in other casing, 1 or yes all count
            // as false.
            val stale = call.query("stale") == "true"
            call.json(codemap.map(level, scope, limit, stale))
        }
        routes.get("/api/codemap/file") {
            val path = call.query("path")
            call.json(
                codemap.file(path) ?: throw WorkspaceException(404, "That file is not on the map"),
            )
        }
        routes.get("/api/codemap/inspect") {
            val path = call.query("path")
            val folder = call.query("folder") == "true"
            // A blank section falls back to what.
            val section = call.query("section").ifBlank { "what" }
            val stale = call.query("stale") == "true"
            call.json(codemap.inspect(path, folder, section, stale))
        }
        // The user steers a code summary with a focus text.
        routes.post("/api/codemap/inspect/focus") {
            val body = call.body(InspectFocusRequest::class.java)
            call.json(codemap.focus(body.path, body.folder, body.focus))
        }
        routes.post("/api/codemap/inspect/summarize") {
            val body = call.body(InspectSummarizeRequest::class.java)
            call.json(codemap.summarize(body.path, body.folder))
        }
        routes.post("/api/codemap/inspect/summarize/stop") {
            // Stopping reads the same request body as summarize, so the same path and folder pair
            // names the job to stop.
            val body = call.body(InspectSummarizeRequest::class.java)
            codemap.stopSummarizing(body.path, body.folder)
            // The reply is always stopped true once stopSummarizing returns without throwing.
            call.json(mapOf("stopped" to true))
        }
        routes.get("/api/codemap/path") {
            val from = call.query("from")
            val to = call.query("to")
            call.json(codemap.path(from, to))
        }
        routes.get("/api/codemap/tour") {
            call.json(codemap.tour())
        }
        routes.get("/api/codemap/search") {
            val q = call.query("q")
            // A missing or non-numeric limit falls back to 12.
            val limit = call.query("limit").toIntOrNull() ?: 12
            call.json(codemap.search(q, limit))
        }
        routes.get("/api/codemap/explain") {
            call.json(codemap.explainStatus())
        }
        routes.post("/api/codemap/explain") {
            call.json(codemap.explain())
        }
        routes.post("/api/codemap/explain/stop") {
            call.json(codemap.stopExplaining())
        }
        routes.get("/api/codemap/start") {
            call.json(codemap.start())
        }
        // This repository's overview.
        routes.get("/api/codemap/overview") {
            call.json(codemap.overview())
        }
        // The patterns behind the overview.
        routes.get("/api/codemap/overview/patterns") {
            call.json(codemap.overviewPatterns())
        }
        // The people of the overview; an empty app map when there is none yet.
        routes.get("/api/codemap/overview/people") {
            call.json(codemap.overviewPeople() ?: mapOf("apps" to emptyMap<String, Any>()))
        }
        // Reads one of the repository's AI rule files; 404 when the path is not one of them.
        routes.get("/api/codemap/overview/guide") {
            val path = call.query("path")
            val text = codemap.overviewGuide(path)
                ?: throw WorkspaceException(404, "That is not one of the repository's AI rule files")
            call.json(mapOf("path" to path, "text" to text))
        }
        // Pushes overview changes to the client while the socket is open.
        socket(routes, "/api/codemap/overview/live", LATEST) {
            forward(OverviewMessageFlow(codemap.overviewChanges))
            // Keeps the handler running until the socket closes, so forwarding is not cut short.
            awaitClose()
        }
        routes.get("/api/codemap/health") {
            call.json(codemap.health())
        }
        routes.post("/api/codemap/health/refresh") {
            call.json(codemap.refreshHealth())
        }
        routes.post("/api/codemap/health/input") {
            val body = call.body(HealthInputRequest::class.java)
            call.json(codemap.addHealthInput(body.text))
        }
        // Forget a pinned health input by its id.
        routes.post("/api/codemap/health/input/remove") {
            // Removing reads the same body type as adding but uses only its id.
            val body = call.body(HealthInputRequest::class.java)
            call.json(codemap.removeHealthInput(body.id))
        }
        // Pushes health changes to the client while the socket is open.
        socket(routes, "/api/codemap/health/live", LATEST) {
            forward(HealthMessageFlow(codemap.healthChanges))
            awaitClose()
        }
        routes.post("/api/codemap/health/ruling") {
            call.json(codemap.rule(call.body(HealthRulingRequest::class.java)))
        }
        // Explain one part of the overview on its own; fresh asks for a new explanation.
        routes.post("/api/codemap/overview/explain") {
            val part = call.query("part")
            val fresh = call.query("fresh") == "true"
            call.json(codemap.explainOverview(part, fresh))
        }
        routes.post("/api/codemap/knowledge/build") {
            call.json(codemap.buildKnowledge())
        }
        routes.post("/api/codemap/knowledge/build/stop") {
            // As with summarize, the reply is fixed once stopKnowledge returns without throwing.
            codemap.stopKnowledge()
            call.json(mapOf("stopped" to true))
        }
        routes.post("/api/codemap/knowledge/hide") {
            val body = call.body(KnowledgeHideRequest::class.java)
            call.json(codemap.hideEntry(body.id))
        }
        // The business domains of the code.
        routes.get("/api/codemap/domains") {
            call.json(codemap.domains())
        }
        // Maps the code into business domains.
        routes.post("/api/codemap/domains") {
            call.json(codemap.mapDomains())
        }
        // Impact of one symbol when given, otherwise of the changes between base and head.
        routes.get("/api/codemap/impact") {
            val symbol = call.query("symbol")
            // Blank base and head become null, so the manager gets null rather than an empty
            // string.
            val base = call.query("base").takeIf { it.isNotBlank() }
            val head = call.query("head").takeIf { it.isNotBlank() }
            call.json(
                if (symbol.isNotBlank()) {
                    // Only the symbol lookup can fail with 404; the base-and-head branch returns
                    // whatever the manager gives.
                    codemap.impactOf(symbol) ?: throw WorkspaceException(404, "That function is not in the index")
                } else {
                    codemap.impact(base, head)
                },
            )
        }
    }

    /**
     * LATEST is shared by the overview and health live sockets.
     */
    private companion object {
        /**
         * Outbox for live sockets: a few messages at most, dropping the oldest when full.
         */
        val LATEST = OutboxPolicy(4, 64 * 1024L, Overflow.DROP_OLDEST)
    }
}
