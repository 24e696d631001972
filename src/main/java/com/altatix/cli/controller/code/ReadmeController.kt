/*
 * Registers two POST routes: each reads the request body as one type, passes it to the verifier or
 * the diagram fixer, and sends that result back as JSON.
 */
package com.altatix.cli.controller.code

import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.ReadmeClaims
import com.altatix.codemap.readme.DiagramFixer
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Routes for README review and diagram fixes.
 */
class ReadmeController(
    private val verifier: ReadmeVerifier,
    private val fixer: DiagramFixer,
) {

    /** Registers the README routes. */
    fun register(routes: Route) {
        routes.post("/api/codemap/readme/verify") {
            val claims = call.body(ReadmeClaims::class.java, 2_000_000)
            call.json(verifier.check(claims))
        }
        routes.post("/api/codemap/readme/fix-diagram") {
            // Both routes pass the same 2_000_000 to call.body, so any change to it should be made
            // in both places.
            val fix = call.body(DiagramFix::class.java, 2_000_000)
            call.json(fixer.fix(fix))
        }
    }
}
