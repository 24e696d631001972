/*
 * Maps observability API paths onto one Observability manager: most handlers read the "root" query
 * value, path ids and optional filters, call one manager method and write its result as JSON.
 * Capture-start routes also decode a typed body capped at 8192 bytes. The three kube source routes
 * share context/profile parsing, per-capture routes nest under /captures/{id}, and /captures/live
 * streams manager.liveCaptures() over a WebSocket. No state is kept here beyond the manager, so
 * nothing is served until register runs.
 */
package com.altatix.cli.controller.run

import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXrayCapture
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.observability.Observability
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.websocket.socket
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Registers the observability HTTP and WebSocket routes. Every handler reads its query/body, calls [manager] and
 * responds with the result as JSON.
 */
class ObservabilityController(internal val manager: Observability) {

    /**
     * Each path below is appended to the path of the given Route, so the "/api/..." paths are full
     * URLs only when routes is the application root.
     */
    fun register(routes: Route) {
        routes.post("/api/observability/v1/sources/runners/captures") { call.json(manager.start(call.query("root"), call.body(StartRunnerCapture::class.java, maxBytes = 8192))) }
        routes.get("/api/observability/v1/instrumentation") { call.json(manager.instrumentation(call.query("root"))) }
        // A missing {id} becomes an empty string rather than a rejected request, so
        // manager.install decides what an empty id means.
        routes.post("/api/observability/v1/instrumentation/{id}/install") { call.json(manager.install(call.query("root"), call.parameters["id"].orEmpty())) }

        routes.route("/api/observability/v1/sources/kube") {
            get("/backends") {
                val q = call.request.queryParameters
                // A blank profile is passed as null, so "?profile=%20" means no profile; a missing
                // context instead becomes "".
                call.json(manager.kubeBackends(call.query("root"), q["context"].orEmpty(), q["profile"]?.takeIf { it.isNotBlank() }))
            }
            get("/services") {
                val q = call.request.queryParameters
                call.json(manager.kubeServices(call.query("root"), q["context"].orEmpty(), q["profile"]?.takeIf { it.isNotBlank() }))
            }
            get("/diagnose") {
                val q = call.request.queryParameters
                call.json(manager.kubeDiagnose(call.query("root"), q["context"].orEmpty(), q["profile"]?.takeIf { it.isNotBlank() }))
            }
            post("/captures") { call.json(manager.startKube(call.query("root"), call.body(StartKubeCapture::class.java, maxBytes = 8192))) }
        }

        routes.route("/api/observability/v1/sources/xray") {
            get("/services") { call.json(manager.xrayServices(call.query("root"))) }
            post("/captures") { call.json(manager.startXray(call.query("root"), call.body(StartXrayCapture::class.java, maxBytes = 8192))) }
        }

        // Only the exact text "true" sets fresh; "TRUE" or "1" gives false.
        routes.get("/api/observability/v1/discover") { call.json(manager.discover(call.query("root"), call.request.queryParameters["fresh"] == "true")) }

        routes.route("/api/observability/v1/captures") {
            // Live capture updates; a slow client is disconnected once its outbox overflows.
            socket("/live", OutboxPolicy(capacity = 8, maxBytes = 4096, overflow = Overflow.CLOSE)) {
                // The handler stays suspended in collect while the flow emits and sends events in
                // the order they arrive; a client too slow to drain its 8-message outbox is closed
                // by the socket policy.
                manager.liveCaptures().collect { event ->
                    send(event)
                }
            }

            // Lists captures without reading root, unlike the per-capture routes below.
            get { call.json(manager.captures()) }
            route("/{id}") {
                post("/stop") { call.json(manager.stop(call.query("root"), call.parameters["id"].orEmpty())) }
                delete { call.json(manager.delete(call.query("root"), call.parameters["id"].orEmpty())) }

                get("/services") {
                    val id = call.parameters["id"].orEmpty()
                    val root = call.query("root")
                    // services takes the id before root, while stop and delete take root first.
                    call.json(manager.services(id, root))
                }
                get("/traces") {
                    val exp = call.request.queryParameters["exp"] == "true"
                    call.json(manager.traces(call.parameters["id"].orEmpty(), call.query("root"), exp))
                }
                get("/timeline") {
                    val exp = call.request.queryParameters["exp"] == "true"
                    call.json(manager.timeline(call.parameters["id"].orEmpty(), call.query("root"), exp))
                }
                get("/points") {
                    val q = call.request.queryParameters
                    // service falls back to "", but a blank operation or kind becomes null, so
                    // only those two act as optional filters.
                    call.json(manager.points(call.parameters["id"].orEmpty(), call.query("root"), q["service"].orEmpty(), q["operation"]?.takeIf { it.isNotBlank() }, q["kind"]?.takeIf { it.isNotBlank() }))
                }
                get("/operations") {
                    val id = call.parameters["id"].orEmpty()
                    val root = call.query("root")
                    // Here service goes through call.query like root, whereas points reads it from
                    // the raw query parameters.
                    val service = call.query("service")
                    call.json(manager.operations(id, root, service))
                }
                get("/dependencies") {
                    val exp = call.request.queryParameters["exp"] == "true"
                    call.json(manager.dependencies(call.parameters["id"].orEmpty(), call.query("root"), exp))
                }
                get("/traces/{trace}/spans/{span}") { call.json(manager.span(call.parameters["id"].orEmpty(), call.parameters["trace"].orEmpty(), call.parameters["span"].orEmpty())) }
                get("/traces/{trace}/spans") { call.json(manager.spans(call.parameters["id"].orEmpty(), call.parameters["trace"].orEmpty(), call.query("root"))) }
            }
        }
    }
}
