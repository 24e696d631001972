package com.altatix.cli.controller.code

import com.altatix.http.path
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel

/** Serve a raw workspace file requested under `/raw/`. */
internal suspend fun WorkspaceController.serveRaw(context: RoutingContext) {
    val call = context.call
    val path = call.path.removePrefix(WorkspaceController.RAW)
    // The extension after the last dot is lowercased, so "docs/Report.PDF" looks up "pdf". A name
    // without a dot looks up "" and falls back to octet-stream.
    val contentType = WorkspaceController.CONTENT_TYPES[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    // Everything except PDFs gets a sandboxed Content-Security-Policy, so any script
    // in the served file runs in a unique null origin.
    if (contentType != "application/pdf") call.response.header("Content-Security-Policy", "sandbox")

    val bytes = workspace.file(path, true)
    call.respond(
        object : OutgoingContent.ReadChannelContent() {
            override val contentType: ContentType = ContentType.parse(contentType)
            // The whole file is already in memory, so its byte count gives an exact
            // Content-Length.
            override val contentLength: Long = bytes.size.toLong()

            override fun readFrom(): ByteReadChannel = ByteReadChannel(bytes)
        }
    )
}
