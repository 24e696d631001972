package com.altatix.cli.controller.code

import com.altatix.client.workflow.WorkflowText
import com.altatix.codemap.workflow.WorkflowFile
import com.altatix.http.body
import com.altatix.http.json

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Turns posted workflow text into its picture and answers with it as JSON.
 */
class WorkflowController(private val workflows: WorkflowFile) {

    fun register(routes: Route) {
        routes.post("/api/codemap/workflow") {
            // The 2_000_000 limit bounds how much posted text is read before a picture is built.
            val text = call.body(WorkflowText::class.java, 2_000_000)
            call.json(workflows.picture(text))
        }
    }
}
