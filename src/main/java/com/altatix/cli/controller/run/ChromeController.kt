/*
 * Exposes HTTP routes under /api/chrome through which a browser extension saves recorded flows,
 * uploads recordings and reads them back. Each handler passes path parameters or a request body to
 * ChromeFlows and answers with JSON or a local file. The optional DemoManager and VideoDemos add a
 * demo-building route and narrated takes; when they are absent, those steps are skipped or answer
 * empty. Nothing is served until register is called on a Route.
 */
package com.altatix.cli.controller.run

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.demo.DemoException
import com.altatix.demo.DemoManager
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.VideoDemos
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.receiveFile
import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.nio.file.Path

/** The local Chrome extension's routes — upload, then retrieve, Chrome flows and their recordings. */
class ChromeController(
    private val flows: ChromeFlows,
    private val demos: DemoManager? = null,
    private val narrated: VideoDemos? = null,
    private val folder: () -> Path?,
) {
    fun register(routes: Route) {
        // The demo route exists only when a DemoManager was supplied, so without one this path is
        // not registered at all.
        demos?.let { manager ->
            routes.post("/api/chrome/flows/{id}/demo") {
                // A missing id becomes an empty string and is passed on as-is.
                val recorded = flows.recorded(call.parameters["id"].orEmpty())
                call.json(manager.fromRecording(recorded))
            }
        }

        routes.get("/api/chrome/hello") {
            // folder is a function called on every request, so the reply reflects the current
            // folder; it carries only the last path segment, or null when no folder is set.
            call.json(mapOf("app" to "wtfcode", "folder" to folder()?.fileName?.toString()))
        }

        routes.post("/api/chrome/videos") {
            // upload hands over a target path, and the request body is written there with a cap of
            // 1 GiB.
            call.json(flows.upload { target -> call.receiveFile(target, VIDEO_LIMIT) })
        }

        routes.get("/api/chrome/script") {
            // Without VideoDemos this answers an empty JSON object.
            call.json(narrated?.waiting() ?: emptyMap<String, Any>())
        }

        routes.post("/api/chrome/flows") {
            val flow = call.body(ChromeFlowRequest::class.java, REQUEST_LIMIT)
            val saved = flows.save(flow)
            flow.demo?.let { demo ->
                // A failed narrated take does not fail the save.
                try {
                    // Runs after the save so the take can use the saved flow's id, and only when
                    // the request carried a demo.
                    narrated?.take(demo, saved.id)
                } catch (e: DemoException) {
                }
            }
            call.json(saved)
        }

        routes.get("/api/chrome/flows") {
            call.json(flows.list())
        }

        routes.get("/api/chrome/flows/{id}") {
            call.json(flows.get(call.parameters["id"].orEmpty()))
        }

        routes.delete("/api/chrome/flows/{id}") {
            flows.delete(call.parameters["id"].orEmpty())
            call.json(mapOf("deleted" to true))
        }

        routes.route("/api/chrome/flows/{id}/video") {
            // Installed on this sub-route only, so Range requests let a player seek within the
            // recording.
            install(PartialContent)
            get {
                val video = flows.video(call.parameters["id"].orEmpty())
                // The type comes from the file suffix alone: "a.webm" is sent as WEBM, and
                // anything else, such as "a.mov", as MP4.
                val type = if (video.fileName.toString().endsWith(".webm")) VideoDemoController.WEBM else ContentType.Video.MP4
                call.respond(LocalPathContent(video, contentType = type))
            }
        }

        routes.get("/api/chrome/flows/{id}/shots/{index}") {
            val flow = call.parameters["id"].orEmpty()
            // A missing or non-numeric index, such as "abc", becomes -1 before it reaches shot.
            val index = call.parameters["index"]?.toIntOrNull() ?: -1
            call.respond(LocalPathContent(flows.shot(flow, index), contentType = ContentType.Image.JPEG))
        }
    }

    companion object {
        /** Largest accepted flow request body, 64 MiB. */
        const val REQUEST_LIMIT = 64 * 1024 * 1024

        /** Largest accepted uploaded recording, 1 GiB. */
        const val VIDEO_LIMIT = 1024L * 1024L * 1024L

        const val EXTENSION_ID = "ebhpgkmhlfoaahidilknlbbeieghakof"
        const val ORIGIN = "chrome-extension://$EXTENSION_ID"
    }
}
