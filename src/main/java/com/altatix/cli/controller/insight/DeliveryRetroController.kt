package com.altatix.cli.controller.insight

import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.github.retro.DeliveryRetros
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate

/**
 * Team delivery retro from GitHub activity.
 *
 *  * GET  /api/github/week/retro              — read the week's retro.
 *  * POST /api/github/week/retro              — write it (optional repeated `?part=`).
 *
 * Both take optional `?end=<date>` and `?days=<n>` (default 7).
 * `end` is parsed here and passed on already typed; a blank `end` means none.
 */
class DeliveryRetroController(
    private val retros: DeliveryRetros,
) {
    fun register(routes: Route) {
        routes.get("/api/github/week/retro") {
            call.json(retros.retro(end(call), days(call)))
        }
        routes.post("/api/github/week/retro") {
            // No `part` parameters gives an empty list, not null.
            val parts = call.request.queryParameters.getAll("part").orEmpty()
            call.json(retros.write(end(call), days(call), parts))
        }
    }

    private fun end(call: ApplicationCall): LocalDate? {
        // A blank `end` counts as absent, so `?end=` yields null.
        val raw = query(call, "end").takeIf { it.isNotBlank() } ?: return null
        // An unparseable date fails the request rather than falling back to null, unlike `days`.
        return runCatching { LocalDate.parse(raw) }.getOrNull()
            ?: throw CodeReviewException("GITHUB_WEEK", "`end` is a date like 2026-11-23.")
    }

    /**
     * A missing or non-integer `days` becomes 7; any integer, zero or negative included, passes
     * through.
     */
    private fun days(call: ApplicationCall): Int =
        query(call, "days").toIntOrNull() ?: 7
}
