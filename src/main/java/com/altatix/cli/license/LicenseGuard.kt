/*
 * Adds a Ktor interceptor to the call phase. It answers 402 Payment Required to any request whose
 * decoded path starts with api/, unless the path is one of the listed license endpoints or the
 * gate reports a valid license.
 */
package com.altatix.cli.license

import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.response.respondText

private val LICENSE_ENDPOINTS = setOf(
    "/api/license/status",
    "/api/license/live",
    "/api/license/login",
    "/api/license/complete",
    "/api/license/preview",
)

internal fun Application.installLicenseGuard(license: LicenseGate) {
    intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
        val path = call.request.path().decodeURLPart()
        if (!path.trimStart('/').startsWith("api/")) return@intercept
        if (path in LICENSE_ENDPOINTS) return@intercept
        if (!license.valid()) {
            call.respondText("License required", status = HttpStatusCode.PaymentRequired)
            // finish stops the pipeline, so no route handler runs after the 402 reply.
            finish()
        }
    }
}
