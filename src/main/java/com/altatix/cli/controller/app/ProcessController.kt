/*
 * Exposes the process ledger's report as JSON at GET /api/processes, using ProcessLedger.APP
 * unless another ledger is passed in.
 */
package com.altatix.cli.controller.app

import com.altatix.http.json
import com.altatix.process.ProcessLedger
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Serves the process ledger's report. */
class ProcessController(private val ledger: ProcessLedger = ProcessLedger.APP) {

    fun register(routes: Route) {
        routes.get("/api/processes") { call.json(ledger.report()) }
    }
}
