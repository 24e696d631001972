package com.altatix.cli.controller.insight

import com.altatix.client.request.GitRepositoryRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.workspace.GitRepositoryChoice
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put

/**
 * Routes for the repository selector.
 *
 * * GET  /api/git/repositories — the repositories to choose from.
 * * PUT  /api/git/repository   — choose the active repo.
 */
class GitRepositoriesController(
    private val choice: GitRepositoryChoice,
) {
    fun register(routes: Route) {
        routes.get("/api/git/repositories") {
            call.json(choice.repositories())
        }
        routes.put("/api/git/repository") {
            // Reads the body under the BODY_LIMIT cap before any repository is chosen.
            val request = body<GitRepositoryRequest>(call, BODY_LIMIT)
            call.json(choice.choose(request.repo))
        }
    }

    private companion object {
        /**
         * Request body cap: 4 * 1024 = 4096 bytes.
         */
        const val BODY_LIMIT = 4 * 1024
    }
}
