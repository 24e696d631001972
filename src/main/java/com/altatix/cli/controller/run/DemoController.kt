/*
 * Exposes demo recording, library, scene editing, export and ffmpeg setup over HTTP by mapping
 * routes onto DemoManager, FfmpegSource and an optional DemoSuggestionsLink. Most handlers take
 * path parameters and a size-capped JSON body, pass them to the manager and write its result back
 * as JSON. The frame and file routes instead stream a local path, with the content type picked
 * from the file name. None of these paths answer until register has been called on a Route.
 */
package com.altatix.cli.controller.run

import com.altatix.cli.demo.DemoSuggestionsLink
import com.altatix.client.request.DemoAppRequest
import com.altatix.client.request.DemoExportRequest
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoSceneEdit
import com.altatix.demo.DemoManager
import com.altatix.demo.export.FfmpegSource
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class DemoController(
    private val demos: DemoManager,
    private val ffmpeg: FfmpegSource,
    private val suggestions: DemoSuggestionsLink? = null,
) {
    fun register(routes: Route) {
        routes.get("/api/demo/ffmpeg") { call.json(ffmpeg.status()) }
        routes.post("/api/demo/ffmpeg/install") { call.json(ffmpeg.install()) }
        // With no suggestions link supplied, the ?. call gives null, so the response holds "kept"
        // mapped to null instead of failing.
        routes.get("/api/demo/suggestions") { call.json(mapOf("kept" to suggestions?.kept())) }
        routes.post("/api/demo/record") { call.json(demos.record(call.body<DemoRecordRequest>(REQUEST_LIMIT))) }
        routes.get("/api/demo/jobs") { call.json(demos.list()) }
        routes.get("/api/demo/library") { call.json(demos.library()) }
        // The body is read as an array, then turned into a list before being passed to needs.
        routes.post("/api/demo/needs") { call.json(demos.needs(call.body<Array<DemoNeed>>(REQUEST_LIMIT).toList())) }
        routes.post("/api/demo/needs/start") { call.json(demos.startNeed(call.body<DemoNeed>(REQUEST_LIMIT))) }
        routes.post("/api/demo/app") { call.json(demos.app(call.body<DemoAppRequest>(REQUEST_LIMIT).origin)) }
        routes.post("/api/demo/app/start") {
            val request = call.body<DemoAppRequest>(REQUEST_LIMIT)
            call.json(demos.startApp(request.origin, request.runner))
        }
        routes.delete("/api/demo/jobs/{id}") {
            // A missing id becomes an empty string through orEmpty and is passed on as is. The
            // reply reports deleted as true whenever delete returns without throwing.
            demos.delete(call.parameters["id"].orEmpty())
            call.json(mapOf("deleted" to true))
        }
        routes.post("/api/demo/jobs/{id}/cancel") { call.json(demos.cancel(call.parameters["id"].orEmpty())) }
        routes.post("/api/demo/jobs/{id}/scenes/{scene}") {
            val id = call.parameters["id"].orEmpty()
            val scene = call.parameters["scene"].orEmpty()
            call.json(demos.edit(id, scene, call.body<DemoSceneEdit>(REQUEST_LIMIT)))
        }
        routes.post("/api/demo/jobs/{id}/export") {
            val id = call.parameters["id"].orEmpty()
            call.json(demos.export(id, call.body<DemoExportRequest>(REQUEST_LIMIT).formats))
        }
        routes.get("/api/demo/jobs/{id}/frames/{scene}") {
            val id = call.parameters["id"].orEmpty()
            val scene = call.parameters["scene"].orEmpty()
            val file = demos.frame(id, scene)
            // Only names ending exactly in ".jpg" are served as JPEG; "s1.jpeg" or "s1.JPG" fall
            // back to PNG.
            val type = if (file.fileName.toString().endsWith(".jpg")) ContentType.Image.JPEG else ContentType.Image.PNG
            call.respond(LocalPathContent(file, type))
        }
        routes.get("/api/demo/jobs/{id}/files/{name}") {
            val name = call.parameters["name"].orEmpty()
            val file = demos.file(call.parameters["id"].orEmpty(), name)
            // The text after the last dot picks the type, and the match is case-sensitive.
            // "clip.mp4" gives MP4, while "clip.MP4" or a name with no dot, such as "README",
            // gives octet-stream.
            val type = when (name.substringAfterLast('.')) {
                "mp4" -> ContentType.Video.MP4
                "png" -> ContentType.Image.PNG
                "srt" -> ContentType.parse("application/x-subrip")
                "html" -> ContentType.Text.Html
                else -> ContentType.Application.OctetStream
            }
            // HTML and PNG open inline; everything else is served as an attachment.
            if (type != ContentType.Text.Html && type != ContentType.Image.PNG) {
                // The file name parameter carries the requested name, so the download keeps that
                // name.
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString(),
                )
            }
            call.respond(LocalPathContent(file, type))
        }
    }

    companion object {
        /**
         * Cap passed to every call.body read in this controller.
         */
        const val REQUEST_LIMIT = 512_000
    }
}
