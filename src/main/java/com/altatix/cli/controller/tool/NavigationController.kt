/*
 * Exposes a NavigationManager over HTTP as Ktor routes. Each POST handler reads its body into a
 * typed request with call.body, passes it to one manager method and returns the result through
 * call.json. The GET source handler reads a path query parameter instead of a body. All handlers
 * share the one manager given to the constructor.
 */
package com.altatix.cli.controller.tool

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.navigation.NavigationManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class NavigationController(private val navigation: NavigationManager) {
    /**
     * Paths are relative to the given Route, so their full URLs depend on where register is
     * called.
     */
    fun register(routes: Route) {
        routes.post("/api/navigation/definition") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.definition(request))
        }
        routes.post("/api/navigation/implementation") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.implementation(request))
        }
        routes.post("/api/navigation/type-definition") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.typeDefinition(request))
        }
        routes.post("/api/navigation/super") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.superOf(request))
        }
        routes.post("/api/navigation/hierarchy") {
            val request = call.body(HierarchyRequest::class.java)
            call.json(navigation.hierarchy(request))
        }
        // Takes HierarchyExpandRequest, not HierarchyRequest, so its body differs from the
        // hierarchy route's.
        routes.post("/api/navigation/hierarchy/expand") {
            val request = call.body(HierarchyExpandRequest::class.java)
            call.json(navigation.expand(request))
        }
        routes.post("/api/navigation/usages") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.usages(request))
        }
        // Same body as the usages route, but answered by indexUsages instead of usages.
        routes.post("/api/navigation/usages/index") {
            val request = call.body(NavigationRequest::class.java)
            call.json(navigation.indexUsages(request))
        }
        routes.get("/api/navigation/source") {
            val path = call.query("path")
            call.json(navigation.source(path))
        }
    }
}
