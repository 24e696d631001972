/*
 * Maps three HTTP routes onto document services: GET previews a workspace file named by the path
 * query parameter, while both POSTs read a MediaAttachment body and reply with the preview or
 * parse result as JSON.
 */
package com.altatix.cli.controller.agent

import com.altatix.client.request.MediaAttachment
import com.altatix.document.DocumentManager
import com.altatix.document.WorkspaceDocuments
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class DocumentController(
  private val documents: DocumentManager,
  private val workspace: WorkspaceDocuments,
) {
  /**
   * Endpoints exist only after this is called on a Route; constructing the controller registers
   * nothing.
   */
  fun register(routes: Route) {
    routes.get("/api/document/file") {
      call.json(workspace.preview(call.query("path")))
    }
    routes.post("/api/document/preview") {
      call.json(documents.preview(call.body(MediaAttachment::class.java, 42_000_000)))
    }
    routes.post("/api/document/parse") {
      call.json(documents.parse(call.body(MediaAttachment::class.java, 42_000_000)))
    }
  }
}
