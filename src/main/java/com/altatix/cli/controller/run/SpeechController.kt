package com.altatix.cli.controller.run

import com.altatix.http.body
import com.altatix.http.json
import com.altatix.speech.SpeechService
import io.ktor.http.ContentType
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.response.respond

/**
 * GET  /api/speech/voices  ->  the voices offered by the speech service.
 * POST /api/speech/say     ->  { voice, text } is spoken, the answer is the resulting wav file.
 */
class SpeechController(private val speech: SpeechService) {

    fun register(routes: Route) {
        routes.get("/api/speech/voices") {
            call.json(speech.voices())
        }

        routes.post("/api/speech/say") {
            val asked = call.body(Said::class.java, REQUEST_LIMIT)
            val result = speech.say(asked.voice, asked.text)
            // The wav is streamed from the path the speech service returned, so that file has to
            // stay on disk until the response is fully sent.
            call.respond(LocalPathContent(result.file, WAV))
        }
    }

    data class Said(val voice: String, val text: String)

    companion object {
        private const val REQUEST_LIMIT = 16_000
        /**
         * Sent as the Content-Type of every say response.
         */
        val WAV = ContentType("audio", "wav")
    }
}
