/*
 * Exposes StressTestManager and StressDesks as HTTP routes under /api/stress: each handler reads
 * an optional JSON body or query parameter, calls one manager or desk method and answers with
 * JSON, except the run route, which streams events.
 */
package com.altatix.cli.controller.run

import com.altatix.client.stresstest.StressDesk
import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressRun
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.sse
import com.altatix.stresstest.StressTestManager
import com.altatix.stresstest.chat.StressDesks
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Stress-test API: plans, runs, desks and the engine state. Runs are streamed back as server-sent events.
 */
class StressTestController(
    private val stress: StressTestManager,
    private val desks: StressDesks,
) {
    fun register(routes: Route) {
        routes.get("$API/engine") { call.json(stress.engine()) }

        routes.post("$API/desk") {
            val desk = call.body(StressDesk::class.java, BODY_LIMIT)
            desks.put(desk)
            call.json(mapOf("kept" to true))
        }

        routes.get("$API/plans") { call.json(stress.plans()) }
        routes.post("$API/plans") {
            val plan = call.body(StressPlanDocument::class.java, BODY_LIMIT)
            call.json(stress.savePlan(plan))
        }
        routes.post("$API/plans/delete") {
            // A missing id becomes an empty string, so deletePlan is still called and deleted is
            // always reported.
            stress.deletePlan(call.request.queryParameters["id"].orEmpty())
            call.json(mapOf("deleted" to true))
        }

        routes.get("$API/runs") { call.json(stress.runs()) }
        routes.post("$API/runs/clear") {
            stress.clearRuns()
            call.json(mapOf("cleared" to true))
        }

        routes.post("$API/targets") {
            val request = call.body(StressRun::class.java, BODY_LIMIT)
            call.json(stress.targets(request))
        }
        // Same StressRun body as targets, but each event from stress.run is sent with its type as
        // the event name and the event as data.
        routes.post("$API/run") {
            val request = call.body(StressRun::class.java, BODY_LIMIT)
            call.sse(stress.run(request)) { sse, e -> sse.send(e.type, e) }
        }
    }

    private companion object {
        const val API = "/api/stress"
        /**
         * 16 * 1024 * 1024 = 16,777,216, the one limit passed to every call.body here.
         */
        const val BODY_LIMIT = 16 * 1024 * 1024
    }
}
