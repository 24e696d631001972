/*
 * Answers an HTTP route with the review lens responses, sent through the call's json helper.
 */
package com.altatix.cli.controller.review

import com.altatix.codereview.reviewer.ReviewLenses
import com.altatix.http.json
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondWithReviewLenses() =
    call.json(ReviewLenses.responses())
