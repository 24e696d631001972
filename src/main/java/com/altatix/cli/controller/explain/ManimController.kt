/*
 * Exposes the Manim integration over HTTP under /api/manim: status, installation, settings, chat
 * state and rendered video downloads. register attaches every handler to the caller's Route, and
 * each handler delegates to ManimService and replies with JSON, a server-sent event stream, an
 * empty 204 or a file.
 */
package com.altatix.cli.controller.explain

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.sse
import com.altatix.manim.ManimException
import com.altatix.manim.ManimService
import com.altatix.manim.ManimSettings
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow

class ManimController(private val manim: ManimService) {
    private companion object {
        const val API = "/api/manim"

        /**
         * Upper bound handed to body() when reading the settings PUT payload.
         */
        const val SETTINGS_LIMIT = 4096
    }

    fun register(routes: Route) {
        routes.get("$API/status") {
            // Only the exact value "1" requests a refresh; "true" or a missing parameter counts as
            // false.
            val refresh = call.request.queryParameters["refresh"] == "1"
            json(call, ManimStatus.of(manim.status(refresh), manim.sandboxName))
        }
        routes.post("$API/install") {
            // Streams install log lines, then the final status; failures become an error event.
            val events = channelFlow {
                // Each install log line is sent as it arrives, and the unlimited buffer keeps send
                // from waiting on a slow SSE client; a missing exception message falls back to
                // fixed text.
                val report =
                    manim.install { line ->
                        send(ManimInstallEvent("log", text = line.text))
                    }
                send(
                    ManimInstallEvent(
                        "status",
                        status = ManimStatus.of(report, manim.sandboxName),
                    ),
                )
            }.buffer(Channel.UNLIMITED).catch { e ->
                emit(
                    ManimInstallEvent(
                        "error",
                        text = e.message ?: "ManimGL could not be installed.",
                    ),
                )
            }
            // The event name on the stream is the event's type: "log", "status" or "error".
            sse(call, events) { send(it.type, it) }
        }
        routes.get("$API/settings") { json(call, manim.settings.get()) }
        routes.put("$API/settings") {
            json(call, manim.settings.save(body(call, ManimSettings::class.java, SETTINGS_LIMIT)))
        }
        routes.get("$API/chats") { json(call, manim.videos()) }
        routes.get("$API/chats/{id}") {
            // A missing id is passed on as an empty string, leaving its handling to the service.
            json(call, manim.chats.state(call.parameters["id"] ?: ""))
        }
        routes.delete("$API/chats/{id}") {
            manim.delete(call.parameters["id"] ?: "")
            call.respond(HttpStatusCode.NoContent)
        }
        routes.route("$API/videos/{job}") {
            // Installed only on this route, so byte-range requests work for video downloads.
            install(PartialContent)
            get {
                val file =
                    manim.file(call.parameters["job"] ?: "")
                        ?: throw ManimException(404, "There is no such video.")
                // The type comes from the file extension: "x.png" is served as PNG, and any other
                // name as MP4.
                val type =
                    if (file.toString().endsWith(".png")) ContentType.Image.PNG else ContentType.Video.MP4
                call.respond(LocalPathContent(file, type))
            }
        }
    }
}
