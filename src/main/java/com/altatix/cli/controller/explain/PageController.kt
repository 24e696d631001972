package com.altatix.cli.controller.explain

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.sse
import com.altatix.supercanvas.page.Pages
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageSave
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

class PageController(private val pages: Pages) {
    fun register(routes: Route) {
        routes.get(PAGES) {
            call.json(pages.list())
        }
        routes.get("$PAGES/{id}") {
            val id = call.parameters["id"].orEmpty()
            call.json(pages.open(id))
        }
        routes.put("$PAGES/{id}") {
            val id = call.parameters["id"].orEmpty()
            // Save bodies are capped at 1,000,000 bytes, the same as the default limit of call.body
            // that the other routes use.
            call.json(pages.save(id, call.body(PageSave::class.java, maxBytes = 1_000_000)))
        }
        routes.post("$PAGES/{id}/undo") {
            val id = call.parameters["id"].orEmpty()
            // Undo reuses the PageSave shape but reads only its version field.
            call.json(pages.undo(id, call.body(PageSave::class.java).version))
        }
        routes.delete("$PAGES/{id}") {
            val id = call.parameters["id"].orEmpty()
            pages.delete(id)
            // The reply is a fixed confirmation, not a value from pages.delete.
            call.json(mapOf("deleted" to true))
        }
        routes.post("$PAGES/{id}/change") {
            // The request body is read before the event stream opens.
            val request = call.body(PageChange::class.java)
            // Streams each page event to the client as a server-sent event named after its type
            call.sse(pages.change(call.parameters["id"].orEmpty(), request)) { event -> send(event.type, event) }
        }
    }

    private companion object {
        const val PAGES = "/api/supercanvas/pages"
    }
}
