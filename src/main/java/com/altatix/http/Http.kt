/*
 * Small helpers for Ktor handlers: writing JSON, text or bytes with a numeric status, reading
 * query parameters, headers and the path, parsing a size-capped JSON body, and streaming an upload
 * into a file. Errors surface as HttpError with a status and plain-text message. Most helpers
 * exist both as ApplicationCall extensions and as plain functions taking the call; each plain twin
 * carries a @JvmName because both forms compile to the same JVM signature.
 */
package com.altatix.http

import com.altatix.client.Json
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.readByteArray
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/** A refusal answered with [status] and [message] as plain text. */
class HttpError(val status: Int, override val message: String) : RuntimeException(message)

/** The request body limit when a route names none. */
const val DEFAULT_BODY_BYTES = 1_000_000

/**
 * Serialises with the shared mapper. A null value is written as JSON null.
 */
suspend fun ApplicationCall.json(value: Any?, status: Int = 200) =
    respondBytes(Json.mapper.writeValueAsBytes(value), ContentType.Application.Json, HttpStatusCode.fromValue(status))

/**
 * The extension above compiles to json(ApplicationCall, Object, int, Continuation), the same
 * signature as this function, so this one needs its own JVM name.
 */
@JvmName("jsonOf")
suspend fun json(call: ApplicationCall, value: Any?, status: Int = 200) = call.json(value, status)

/**
 * Sends the body as text/plain.
 */
suspend fun ApplicationCall.text(status: Int, text: String) =
    respondText(text, ContentType.Text.Plain, HttpStatusCode.fromValue(status))

/**
 * contentType is parsed by Ktor, so a malformed string fails there.
 */
suspend fun ApplicationCall.bytes(status: Int, contentType: String, bytes: ByteArray) =
    respondBytes(bytes, ContentType.parse(contentType), HttpStatusCode.fromValue(status))

/** A query parameter, "" when absent. */
fun ApplicationCall.query(name: String): String = request.queryParameters[name].orEmpty()

/**
 * Without this name the function would clash with the query extension's identical JVM signature.
 */
@JvmName("queryOf")
fun query(call: ApplicationCall, name: String): String = call.query(name)

/**
 * Returns null when the header is absent, unlike query, which returns "".
 */
fun ApplicationCall.header(name: String): String? = request.headers[name]

/**
 * Renamed for the same signature clash as queryOf.
 */
@JvmName("headerOf")
fun header(call: ApplicationCall, name: String): String? = call.header(name)

/** The request path, without the query, decoded. */
val ApplicationCall.path: String get() = request.path().decodeURLPart()

/** The request body as [type], read up to [maxBytes] (413 beyond) and parsed as JSON (400 if it is not). */
suspend fun <T> ApplicationCall.body(type: Class<T>, maxBytes: Int = DEFAULT_BODY_BYTES): T {
    // Reading one byte more than the limit is how an oversize body is told apart from one exactly
    // at the limit. With the default, a 1_000_001-byte read means the body is too large.
    val bytes = receiveChannel().readBuffer(maxBytes + 1L).readByteArray()
    // The whole body, up to the limit, is held in memory before parsing.
    if (bytes.size > maxBytes) throw HttpError(413, "The request is larger than $maxBytes bytes.")
    return try {
        // A body that parses to null, such as the literal null, is refused as having no body.
        Json.mapper.readValue(bytes, type) ?: throw HttpError(400, "The request has no body.")
    } catch (e: JacksonException) {
        // Only Jackson's own message is passed on, without the location part.
        throw HttpError(400, "The request is not valid JSON: ${e.originalMessage}")
    }
}

/**
 * The reified overload would share a JVM signature with bodyTree, so both carry their own names.
 */
@JvmName("bodyOf")
suspend inline fun <reified T> ApplicationCall.body(maxBytes: Int = DEFAULT_BODY_BYTES): T = body(T::class.java, maxBytes)

/**
 * Gives the untyped JSON tree for callers that inspect fields themselves.
 */
@JvmName("bodyTree")
suspend fun ApplicationCall.body(maxBytes: Int = DEFAULT_BODY_BYTES): JsonNode = body(JsonNode::class.java, maxBytes)

/**
 * Plain-call twin of body(type, maxBytes), renamed because its JVM signature is the same.
 */
@JvmName("bodyFrom")
suspend fun <T> body(call: ApplicationCall, type: Class<T>, maxRequestBodyBytes: Int = DEFAULT_BODY_BYTES): T =
    call.body(type, maxRequestBodyBytes)

/**
 * Renamed for the same signature clash as the reified extension above it.
 */
@JvmName("bodyOfCall")
suspend inline fun <reified T> body(call: ApplicationCall, maxBytes: Int = DEFAULT_BODY_BYTES): T = call.body(T::class.java, maxBytes)

/** Streams the request body into [target], refusing with 413 past [maxBytes]; nothing is left behind on failure. */
suspend fun ApplicationCall.receiveFile(target: Path, maxBytes: Long) {
    // The channel is taken before switching to the IO dispatcher; the copy and the file work then
    // run there.
    val channel = receiveChannel()
    withContext(Dispatchers.IO) {
        // Creates the target's folder first, because the temporary file must live in it.
        Files.createDirectories(target.toAbsolutePath().parent)
        // The temporary file sits beside the target, so the move below stays in one folder.
        val temp = Files.createTempFile(target.toAbsolutePath().parent, "upload-", ".tmp")
        try {
            Files.newOutputStream(temp).use { out ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    // A negative count means the body has ended.
                    val read = channel.readAvailable(buffer)
                    if (read < 0) break
                    total += read
                    // The check comes before the write, so the temporary file never holds more
                    // than maxBytes. With maxBytes 100 and chunks of 64 and 64, the second chunk
                    // brings the total to 128 and is refused.
                    if (total > maxBytes) throw HttpError(413, "The upload is larger than $maxBytes bytes.")
                    out.write(buffer, 0, read)
                }
            }
            // A previous file at the target is replaced only once the whole upload has been
            // received.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file is gone, so this only removes a partial
            // upload left by an error or cancellation.
            Files.deleteIfExists(temp)
        }
    }
}
