/*
 * Decodes base64 attachments, detects their type from bytes and name, and extracts text with Tika
 * up to maxCharacters. preview, parse and contents all go through the same private read, which
 * skips images, so previews, parsed documents and model messages agree on type, page count and
 * text. Bad base64 becomes HttpError 400, and a failed parse becomes 422.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.client.response.ParsedDocument
import com.altatix.http.HttpError
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import java.io.ByteArrayInputStream
import java.util.Base64
import org.apache.tika.Tika
import org.apache.tika.exception.WriteLimitReachedException
import org.apache.tika.metadata.Metadata
import org.apache.tika.metadata.PagedText
import org.apache.tika.parser.AutoDetectParser
import org.apache.tika.parser.ParseContext
import org.apache.tika.sax.BodyContentHandler

/** Reads documents sent to the assistant (PDF, Office, text) with Tika, and turns them into model content. */
class DocumentManager(private val maxCharacters: Int = 400_000) {
    private val tika = Tika()

    fun preview(file: MediaAttachment): DocumentPreview = preview(file.name, bytes(file), file.mime)

    fun parse(file: MediaAttachment): ParsedDocument {
        val read = read(file.name, bytes(file), file.mime)
        return ParsedDocument(file.name, read.mime, read.pages, read.text, read.truncated)
    }

    internal fun preview(name: String, bytes: ByteArray, mime: String = ""): DocumentPreview {
        val read = read(name, bytes, mime)
        // The excerpt is the first EXCERPT characters of the trimmed text. The length given is
        // that of the whole text read, while the size is that of the bytes.
        return DocumentPreview(name, read.mime, kind(read.mime), bytes.size, read.pages, read.text.length, read.text.take(EXCERPT))
    }

    /**
     * The attachments as content of a user message. A CLI provider takes its prompt as text, so
     * an image reaches it only as a note; a model API gets the image itself.
     */
    fun contents(files: List<MediaAttachment>, cliProvider: Boolean): List<Content> = files.map { file ->
        val bytes = bytes(file)
        val read = read(file.name, bytes, file.mime)
        when {
            // Anything that is not an image, PDFs and office files included, reaches the model as
            // its extracted text under a header naming the file and type.
            kind(read.mime) != "image" -> TextContent.from("Attached ${file.name} (${read.mime}):\n${read.text}")
            cliProvider -> TextContent.from("Attached image ${file.name} (${read.mime}, ${bytes.size} bytes), which this provider cannot see.")
            else -> ImageContent.from(Base64.getEncoder().encodeToString(bytes), read.mime)
        }
    }

    private class Read(val mime: String, val pages: Int?, val text: String, val truncated: Boolean)

    private fun read(name: String, bytes: ByteArray, given: String): Read {
        /**
         * Detection wins unless it only finds octet-stream. In that case the given mime is used,
         * and a blank one leaves octet-stream.
         */
        val mime = tika.detect(bytes, name).takeIf { it != "application/octet-stream" } ?: given.ifBlank { "application/octet-stream" }
        // Images carry no text to read; only their type is told.
        if (kind(mime) == "image") return Read(mime, null, "", false)
        /**
         * The handler takes at most maxCharacters characters; past that it stops the parse with a
         * write-limit exception.
         */
        val text = BodyContentHandler(maxCharacters)
        val metadata = Metadata()
        try {
            AutoDetectParser().parse(ByteArrayInputStream(bytes), text, metadata, ParseContext())
        } catch (e: Exception) {
            // Past the limit the handler stops the parse; what was read so far is kept.
            if (!WriteLimitReachedException.isWriteLimitReached(e)) throw HttpError(422, "$name could not be read as $mime: ${e.message}")
        }
        val all = text.toString().trim()
        /**
         * truncated is inferred from the trimmed length reaching the limit, so a text of exactly
         * maxCharacters counts as truncated. pages is null when the format records no page count.
         */
        return Read(mime, metadata.getInt(PagedText.N_PAGES), all, all.length >= maxCharacters)
    }

    private fun bytes(file: MediaAttachment): ByteArray = try {
        // Accepts a data URL or bare base64. Everything up to "base64," is dropped when present,
        // and whitespace such as line breaks is removed before decoding.
        Base64.getDecoder().decode(file.data.substringAfter("base64,").filterNot { it.isWhitespace() })
    } catch (e: IllegalArgumentException) {
        throw HttpError(400, "${file.name} is not base64: ${e.message}")
    }

    private fun kind(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime == "application/pdf" -> "pdf"
        mime.startsWith("text/") -> "text"
        else -> "document"
    }

    private companion object {
        const val EXCERPT = 2000
    }
}
