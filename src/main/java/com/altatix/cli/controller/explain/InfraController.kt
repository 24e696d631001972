/*
 * Exposes infrastructure endpoints on a Ktor route. Each endpoint turns one HTTP request into one
 * call on InfraManager, CloudManager or ModuleRegistry and sends the result back as JSON. Query
 * parameters are handed on by name, and the state endpoint reads a TerraformStateRequest body.
 * register must be called on a Route before any of these endpoints exist.
 */
package com.altatix.cli.controller.explain

import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.InfraDiagram
import com.altatix.cloud.CloudManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.infra.ModuleRegistry
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP routes for infrastructure explanation: the Terraform module registry, the Terraform roots of
 * the workspace, Terraform state inspection, and the infrastructure diagram of a root.
 */
class InfraController(
    private val infra: InfraManager,
    private val cloud: CloudManager,
    private val registry: ModuleRegistry,
) {
    /**
     * Adds six endpoints in total: four infrastructure lookups, the state post and the diagram
     * lookup.
     */
    fun register(routes: Route) {
        routes.get("/api/infra/registry/search") {
            call.json(registry.search(query = call.query("q"), provider = call.query("provider"), offset = call.query("offset")))
        }
        routes.get("/api/infra/registry/module") {
            call.json(registry.manual(source = call.query("source"), constraint = call.query("constraint"), installed = call.query("installed")))
        }
        routes.get("/api/infra/roots") { call.json(infra.roots()) }
        routes.get("/api/infra/root-for") {
            val root = infra.rootFor(call.query("file"))
            // Wrapping the result in a map makes the response an object keyed root rather than a
            // bare value.
            call.json(mapOf("root" to root))
        }
        routes.post("/api/infra/state") { call.json(cloud.terraformState(call.body<TerraformStateRequest>())) }
        routes.get("/api/infra/diagram") {
            val root = call.query("root")
            // A null diagram means there is no Terraform root module at that directory, so the
            // request fails with status 404.
            val diagram: InfraDiagram = infra.diagram(root) ?: throw WorkspaceException(404, "No Terraform root module at that directory")
            call.json(diagram)
        }
    }
}
