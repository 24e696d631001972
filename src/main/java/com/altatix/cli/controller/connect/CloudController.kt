/*
 * Exposes cloud operations over HTTP by mapping each route to a single CloudManager call and
 * returning the result via call.json. Most POST routes parse a typed body under a per-route byte
 * cap, while inventory and activity read query parameters instead. Nothing is served until
 * register is called on a Route, and the controller holds no state besides the manager.
 */
package com.altatix.cli.controller.connect

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudIdRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.cloud.CloudManager
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

// Cloud endpoints under /api/cloud: discovery, connections, sign-in, inventory,
// metrics, logs, breakdown, browsing and activity, all delegated to CloudManager.
class CloudController(
    private val cloud: CloudManager,
) {
    fun register(routes: Route) {
        routes.get("/api/cloud/discover") { call.json(cloud.discover()) }
        routes.get("/api/cloud/connections") { call.json(cloud.connections()) }
        routes.post("/api/cloud/connections") {
            // Connect and the metrics, logs, breakdown, browse and read routes accept up to 16_000
            // bytes, sign-in 2_000, and id-only bodies 1_000.
            call.json(cloud.connect(call.body(CloudConnectRequest::class.java, maxBytes = 16_000)))
        }
        routes.post("/api/cloud/connections/check") {
            // Only the id field of the parsed body reaches the manager, both here and for remove.
            call.json(cloud.check(call.body(CloudIdRequest::class.java, maxBytes = 1_000).id))
        }
        routes.post("/api/cloud/connections/remove") {
            call.json(cloud.remove(call.body(CloudIdRequest::class.java, maxBytes = 1_000).id))
        }
        routes.post("/api/cloud/sign-in") {
            call.json(cloud.signIn(call.body(CloudSignInRequest::class.java, maxBytes = 2_000)))
        }
        routes.get("/api/cloud/inventory") {
            // A missing id is passed as an empty string, and a blank service or region becomes
            // null. liveOnly stays true unless cached is exactly "true", so cached=TRUE still
            // requests live data.
            val q = call.request.queryParameters
            call.json(
                cloud.inventory(
                    id = q["id"].orEmpty(),
                    service = q["service"]?.takeIf { it.isNotBlank() },
                    region = q["region"]?.takeIf { it.isNotBlank() },
                    liveOnly = q["cached"] != "true",
                ),
            )
        }
        routes.post("/api/cloud/metrics") {
            call.json(cloud.metrics(call.body(CloudMetricsRequest::class.java, maxBytes = 16_000)))
        }
        routes.post("/api/cloud/logs") {
            call.json(cloud.logs(call.body(CloudLogsRequest::class.java, maxBytes = 16_000)))
        }
        routes.post("/api/cloud/breakdown") {
            call.json(cloud.breakdown(call.body(CloudBreakdownRequest::class.java, maxBytes = 16_000)))
        }
        routes.post("/api/cloud/browse") {
            call.json(cloud.browse(call.body(CloudBrowseRequest::class.java, maxBytes = 16_000)))
        }
        routes.post("/api/cloud/read") {
            call.json(cloud.read(call.body(CloudReadRequest::class.java, maxBytes = 16_000)))
        }
        routes.get("/api/cloud/activity") {
            // An absent or non-numeric limit falls back to 200 (limit=abc gives 200), while zero
            // or negative numbers are passed through unchanged.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
            call.json(cloud.activity(limit))
        }
    }
}
