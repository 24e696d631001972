/*
 * Talks to Slack's Web API with a user's token and keeps its state as JSON files. The settings
 * file holds the token, team, user, watched channels, keywords and the time messages were last
 * seen. Separate files cache the last inbox and each conversation's first page. Every API method
 * goes through call, which takes the token from settings unless one is given and turns transport
 * failures, rate limits and refusals into SlackException with a status. inbox reads the watched
 * channels since seenAt and filters them, while the brief methods send messages to the AI and
 * brief moves seenAt forward.
 */
package com.altatix.slack

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.slack.*
import com.altatix.client.response.slack.*
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlinx.coroutines.future.await
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/**
 * Slack through its Web API: the token and the watched channels and keywords are kept under [dir],
 * with the last inbox and conversations read; briefs are written by the AI of [models].
 */
class SlackManager(dir: Path, private val models: () -> AiModels) {
    private val files = JsonFiles(dir)
    private val http = HttpClient.newHttpClient()

    private data class Settings(
        val token: String? = null, val team: String? = null, val user: String? = null,
        val channels: List<String> = emptyList(), val keywords: List<String> = emptyList(), val seenAt: Long = 0,
    )

    // The API's address is a setting, so a Slack Enterprise host or a stand-in can answer.
    private fun api() = (System.getProperty("wtfcode.slack.api") ?: System.getenv("WTFCODE_SLACK_API") ?: "https://slack.com/api").trimEnd('/')

    /**
     * A missing settings file reads as empty Settings, so status then reports Slack as not
     * connected.
     */
    private fun settings() = files.read(SETTINGS, object : TypeReference<Settings>() {}) { Settings() }

    private fun save(settings: Settings): SlackStatus {
        // Written with secret = true because it holds the token; every change returns the fresh
        // status.
        files.write(SETTINGS, settings, secret = true)
        return status()
    }

    fun status(): SlackStatus = settings().let { SlackStatus(it.token != null, it.team, it.user, it.channels, it.keywords, it.seenAt) }

    /** Keeps [token] once Slack says whose it is. */
    suspend fun connect(token: String): SlackStatus {
        if (token.isBlank()) throw SlackException(400, "Paste a Slack token first.")
        // auth.test is called with the new token before it is kept, so a refused token throws and
        // nothing is saved.
        val who = call("auth.test", emptyMap(), token)
        return save(settings().copy(token = token, team = who["team"]?.asString(), user = who["user_id"]?.asString()))
    }

    fun disconnect(): SlackStatus {
        // Deletes the cached inbox and resets every setting, watches and seenAt included; kept
        // conversation files stay.
        files.delete(INBOX)
        return save(Settings())
    }

    suspend fun emoji(): Map<String, String> =
        call("emoji.list")["emoji"].properties().associate { (name, url) -> name to url.asString() }

    /**
     * Only the first page is read, since next cursors are not followed, and a missing is_member
     * reads as false.
     */
    suspend fun channels(): List<SlackChannel> =
        call("conversations.list", mapOf("types" to "public_channel,private_channel", "limit" to "1000"))["channels"].values()
            .map { SlackChannel(it["id"].asString(), it["name"].asString(), it["is_member"]?.asBoolean() ?: false) }

    fun watch(channels: List<String>, keywords: List<String>): SlackStatus =
        save(settings().copy(channels = channels.filter { it.isNotBlank() }, keywords = keywords.filter { it.isNotBlank() }))

    /** Messages of the watched channels since they were last seen that name a keyword or the user. */
    suspend fun inbox(refresh: Boolean): SlackInbox {
        // Without refresh, a kept inbox is returned marked cached; only when none is kept does the
        // call go to Slack.
        if (!refresh) files.read(INBOX, object : TypeReference<SlackInbox?>() {}) { null }?.let { return it.copy(cached = true) }
        val settings = settings()
        // Matching is a case-insensitive substring test. The user's mention is added as "<@id>" in
        // lowercase, so a mention matches without being a keyword. With no keywords at all, every
        // message passes the filter.
        val words = settings.keywords.map { it.lowercase() } + listOfNotNull(settings.user?.let { "<@${it.lowercase()}>" })
        // Each watched channel is one conversations.history call of up to 200 messages since
        // seenAt, and all channels are merged newest first.
        val items = settings.channels.flatMap { channel ->
            call("conversations.history", mapOf("channel" to channel, "oldest" to ts(settings.seenAt), "limit" to "200"))["messages"].values()
                .map { message(channel, it) }
                .filter { m -> settings.keywords.isEmpty() || words.any { it in m.text.lowercase() } }
        }.sortedByDescending { it.at }
        // The fresh inbox is saved with cached false and does not move seenAt; only brief or seen
        // do that.
        return SlackInbox(System.currentTimeMillis(), false, items).also { files.write(INBOX, it) }
    }

    fun savedConversation(channel: String, thread: String): SlackConversation? =
        files.read(conversationFile(channel, thread), object : TypeReference<SlackConversation?>() {}) { null }

    /** A channel's history, or a thread's replies; a kept first page answers unless [refresh]. */
    suspend fun conversation(channel: String, cursor: String, thread: String, refresh: Boolean): SlackConversation {
        if (channel.isBlank()) throw SlackException(400, "Say which channel.")
        // Only a first page, with a blank cursor, is served from the kept file; later pages always
        // go to Slack.
        if (!refresh && cursor.isBlank()) savedConversation(channel, thread)?.let { return it }
        val params = mapOf("channel" to channel, "limit" to "100") +
            (if (cursor.isNotBlank()) mapOf("cursor" to cursor) else emptyMap()) +
            (if (thread.isNotBlank()) mapOf("ts" to thread) else emptyMap())
        // A thread ts switches the call to conversations.replies, which takes ts beside channel.
        val result = call(if (thread.isBlank()) "conversations.history" else "conversations.replies", params)
        // A blank next_cursor means there are no more pages and is kept as null.
        val next = result["response_metadata"]?.get("next_cursor")?.asString()?.takeIf { it.isNotBlank() }
        val conversation = SlackConversation(channel, thread.ifBlank { null }, result["messages"].values().map { message(channel, it) }, next, System.currentTimeMillis())
        // Only first pages are kept, one file per channel and thread, so each refresh overwrites
        // the kept copy.
        if (cursor.isBlank()) files.write(conversationFile(channel, thread), conversation)
        return conversation
    }

    suspend fun conversationBrief(request: SlackConversationBriefRequest): SlackBrief {
        // When the caller sends no messages, the kept first page of that conversation is briefed,
        // and nothing is briefed when none is kept.
        val messages = request.messages.ifEmpty { savedConversation(request.channel, request.thread.orEmpty())?.messages.orEmpty() }
        return brief(CONVERSATION_ROLE, messages)
    }

    fun seen(at: Long): SlackStatus = save(settings().copy(seenAt = at))

    /** A brief of the inbox items, marking them seen up to [readAt]. */
    suspend fun brief(readAt: Long, items: List<SlackMessage>): SlackBrief =
        brief(INBOX_ROLE, items).also { if (readAt > 0) seen(readAt) }

    private suspend fun brief(role: String, messages: List<SlackMessage>): SlackBrief {
        // An empty list never reaches the AI.
        if (messages.isEmpty()) return SlackBrief("Nothing to brief.", 0)
        // Each line reads "[channel] user: text", with channel and user as the ids Slack gave.
        val text = messages.joinToString("\n") { "[${it.channel}] ${it.user}: ${it.text}" }
        return SlackBrief(models().ask(role, text).text, messages.size)
    }

    private suspend fun call(method: String, params: Map<String, String> = emptyMap(), token: String? = null): JsonNode {
        val key = token ?: settings().token ?: throw SlackException(409, "Connect Slack first.")
        // Values are URL-encoded into a form body; keys are sent as they are.
        val form = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val request = HttpRequest.newBuilder(URI.create("${api()}/$method"))
            .header("Authorization", "Bearer $key").header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build()
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: IOException) {
            // Only an IOException is turned into a 502 here.
            throw SlackException(502, "Slack could not be reached: ${e.message}")
        }
        // A 429 is answered before the body is parsed.
        if (response.statusCode() == 429) throw SlackException(429, "Slack asks to slow down.")
        val body = Json.mapper.readTree(response.body())
        // Slack reports refusals with ok false. Token errors in AUTH_ERRORS become 401 and every
        // other error 502, and a body without an error names the HTTP status instead.
        if (body["ok"]?.asBoolean() != true) {
            val error = body["error"]?.asString() ?: "HTTP ${response.statusCode()}"
            throw SlackException(if (error in AUTH_ERRORS) 401 else 502, "Slack refused $method: $error")
        }
        return body
    }

    private fun message(channel: String, node: JsonNode): SlackMessage {
        val ts = node["ts"].asString()
        return SlackMessage(channel, ts, node["user"]?.asString().orEmpty(), node["text"]?.asString().orEmpty(),
            node["thread_ts"]?.asString(), node["reply_count"]?.asInt() ?: 0, (ts.toDouble() * 1000).toLong())
    }

    /**
     * Writes milliseconds as Slack's seconds with six decimals: 12345 gives "12.345000", and a
     * zero seenAt gives "0.000000", which asks from the start.
     */
    private fun ts(millis: Long) = "%d.%03d000".format(millis / 1000, millis % 1000)

    private fun conversationFile(channel: String, thread: String) =
        "conversations/" + "$channel-${thread.ifBlank { "main" }}".replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json"

    private companion object {
        const val SETTINGS = "settings.json"
        const val INBOX = "inbox.json"
        val AUTH_ERRORS = setOf("invalid_auth", "not_authed", "token_revoked", "account_inactive")
        const val INBOX_ROLE = "You brief a developer on the Slack messages they missed. Say briefly what needs them, then what is news."
        const val CONVERSATION_ROLE = "You summarise a Slack conversation for a developer: what was decided, what is open, who waits on whom."
    }
}
