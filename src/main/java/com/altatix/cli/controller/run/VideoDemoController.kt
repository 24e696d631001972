/*
 * Maps HTTP routes under one API prefix onto a VideoDemos instance. Each handler decodes any JSON
 * body under a size cap, then answers with JSON or streams a file from a local path. Every handler
 * reads the demo id from the path and passes it on unchanged, so this class checks neither ids nor
 * file names itself. register must be called on a Route before these endpoints exist.
 */
package com.altatix.cli.controller.run

import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoRewrite
import com.altatix.client.request.VideoDemoSayAt
import com.altatix.client.request.VideoDemoTake
import com.altatix.demo.video.VideoDemos
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.json
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** The /api/video-demos routes: the wall between the browser and {@link VideoDemos}. Nothing here
 *  knows how a demo is made, only what each action means in the pipeline. */
class VideoDemoController(private val demos: VideoDemos) {

  fun register(routes: Route) {
    routes.get(API) { call.json(demos.list()) }
    routes.post(API) {
      // Creation uses the larger SOURCE_LIMIT cap, while edit-like bodies use EDIT_LIMIT.
      val create = call.body<VideoDemoCreate>(SOURCE_LIMIT)
      call.json(demos.create(create))
    }
    routes.get("$API/{id}") { call.json(demos.get(call.id())) }
    routes.post("$API/{id}") {
      val id = call.id()
      val edit = call.body<VideoDemoEdit>(EDIT_LIMIT)
      call.json(demos.edit(id, edit))
    }
    routes.delete("$API/{id}") {
      demos.delete(call.id())
      call.json(mapOf("deleted" to true))
    }
    routes.post("$API/{id}/script") {
      val id = call.id()
      val note = call.body<VideoDemoRewrite>(EDIT_LIMIT).note
      call.json(demos.rewrite(id, note))
    }
    routes.post("$API/{id}/arm") { call.json(demos.arm(call.id())) }
    routes.post("$API/{id}/take") {
      val id = call.id()
      // No limit argument is passed, so whatever default body declares applies to take requests.
      val recording = call.body<VideoDemoTake>().recording
      call.json(demos.take(id, recording))
    }
    routes.post("$API/{id}/fit") { call.json(demos.refit(call.id())) }
    routes.post("$API/{id}/say-at") {
      val asked = call.body<VideoDemoSayAt>(EDIT_LIMIT)
      call.json(demos.sayAt(call.id(), asked.atMs, asked.voice))
    }
    routes.get("$API/{id}/page/index.html") {
      // A bare sandbox without allow-same-origin lets the page's scripts run, but in an opaque
      // origin rather than the API's own.
      call.response.header("Content-Security-Policy", "sandbox allow-scripts")
      val html = demos.page(call.id())
      call.bytes(200, "text/html; charset=utf-8", html.toByteArray())
    }
    listOf("video.mp4" to ContentType.Video.MP4, "video.webm" to WEBM).forEach { (name, type) ->
      routes.route("$API/{id}/page/$name") {
        // PartialContent is installed only on these two video routes, so Range requests for
        // seeking get partial responses while the other file routes do not.
        install(PartialContent)
        get { call.respond(LocalPathContent(demos.video(call.id()), type)) }
      }
    }
    routes.get("$API/{id}/page/audio/{scene}.wav") {
      val scene = call.parameters["scene"].orEmpty()
      call.respond(LocalPathContent(demos.audio(call.id(), scene), SpeechController.WAV))
    }
    routes.get("$API/{id}/thumbnail.jpg") {
      call.respond(LocalPathContent(demos.thumbnail(call.id()), ContentType.Image.JPEG))
    }
    routes.get("$API/{id}/download") {
      // The demo is fetched only for its title, which downloadName turns into the attachment file
      // name.
      val demo = demos.get(call.id())
      val zip = demos.download(call.id())
      val name = VideoDemos.downloadName(demo.title)
      call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString(),
      )
      call.respond(LocalPathContent(zip, ContentType.Application.Zip))
    }
    // Render the MP4 export and hand back the result.
    routes.post("$API/{id}/mp4") { call.json(demos.exportMp4(call.id())) }
    routes.get("$API/{id}/files/{name}") {
      val name = call.parameters["name"].orEmpty()
      val file = demos.file(call.id(), name)
      call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment
          .withParameter(ContentDisposition.Parameters.FileName, name)
          .toString(),
      )
      // The type comes from the suffix alone: "intro.mp4" is served as MP4, and any other name,
      // such as "intro.srt", as application/x-subrip.
      val fileType = if (name.endsWith(".mp4")) ContentType.Video.MP4 else ContentType.parse("application/x-subrip")
      call.respond(LocalPathContent(file, fileType))
    }
  }

  /**
   * Every route template here contains {id}, so orEmpty only satisfies the non-null return type.
   */
  private fun ApplicationCall.id(): String = parameters["id"].orEmpty()

  companion object {
    const val API = "/api/video-demos"

    // 2 * 1024 * 1024 is 2,097,152 bytes, about eight times EDIT_LIMIT's 256,000.
    private const val SOURCE_LIMIT = 2 * 1024 * 1024
    private const val EDIT_LIMIT = 256_000

    // Paired with the video.webm route in register's loop.
    val WEBM = ContentType("video", "webm")
  }
}
