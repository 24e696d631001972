/*
 * Exposes a POST endpoint that reads a DataText body and replies with the tree DataTrees builds
 * from it, serialised as JSON.
 */
package com.altatix.cli.controller.code

import com.altatix.client.datatree.DataText
import com.altatix.codemap.datatree.DataTrees
import com.altatix.http.body
import com.altatix.http.json

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class DataTreeController {
    fun register(routes: Route) {
    // The handler runs once per request, so each request builds its own tree.
    routes.post("/api/codemap/data-tree") {
      val text = call.body(DataText::class.java, 20_000_000)
      call.json(DataTrees.tree(text))
    }
  }
}
