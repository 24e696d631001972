/*
 * Asks the model for one HTTP request and parses the reply into an ApiClientSend without sending
 * it. The question joins the user's words, the base URL and the folder. The reply is scanned for
 * its first line containing a request line, and the lines after it are split into headers and
 * body.
 */
package com.altatix.apiclient

import com.altatix.ai.AiModels
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiRequestDraftAsk

/** Drafts a request from what the user asks for, through the AI; nothing is sent. */
class RequestWriter(private val models: () -> AiModels) {
    suspend fun write(ask: ApiRequestDraftAsk, folder: String?): ApiClientSend {
        if (ask.ask.isBlank()) throw ApiClientException(400, "Say what the request should do.")
        val question = buildString {
            append(ask.ask)
            ask.baseUrl?.let { append("\nBase URL: ").append(it) }
            folder?.let { append("\nThe app's code is in ").append(it) }
        }
        val text = models().ask(ROLE, question).text
        // The answer is read like an HTTP message: the request line, headers, a blank line, the body.
        val lines = text.lines()
        // The request line may sit inside other text on its line, since containsMatchIn is used.
        val start = lines.indexOfFirst { LINE.containsMatchIn(it) }
        if (start < 0) throw ApiClientException(502, "The model did not write a request.")
        val (method, target) = LINE.find(lines[start])!!.destructured
        val url = if (target.startsWith("/") && ask.baseUrl != null) ask.baseUrl.trimEnd('/') + target else target
        val rest = lines.drop(start + 1)
        // When there is no blank line, every remaining line is read as a header and the body is
        // empty.
        val blank = rest.indexOfFirst { it.isBlank() }.let { if (it < 0) rest.size else it }
        // Lines that do not look like Name: value are skipped.
        val headers = rest.take(blank).mapNotNull { HEADER.matchEntire(it.trim())?.destructured }.associate { (k, v) -> k to v }
        // A body is dropped for GET and HEAD, and an all-blank one becomes null.
        val body = rest.drop(blank + 1).joinToString("\n").trim().takeIf { it.isNotEmpty() && method !in setOf("GET", "HEAD") }
        // The draft is named by the first 60 characters of what was asked.
        return ApiClientSend(method, url, headers, body, name = ask.ask.take(60))
    }

    private companion object {
        const val ROLE = "You write one HTTP request for an API client. Answer with the request line (METHOD URL), " +
            "then one header per line as Name: value, then a blank line and the body if it has one. Nothing else."
        val LINE = Regex("""\b(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS)\s+(https?://\S+|/\S*)""")
        val HEADER = Regex("""([A-Za-z0-9-]+):\s*(.+)""")
    }
}
