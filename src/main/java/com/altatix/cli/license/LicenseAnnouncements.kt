/*
 * Turns the announcements array of a reply into Announcement values. Each entry that is not an
 * object, or that lacks a 36-character UUID id, a non-blank title of at most 300 characters or a
 * positive integral createdAt, is dropped without error, as is any entry that throws.
 */
package com.altatix.cli.license

import com.altatix.notification.Announcement

import java.util.UUID

import tools.jackson.databind.JsonNode

internal object LicenseAnnouncements {
    private const val MAX_TITLE = 300

    fun read(reply: JsonNode): List<Announcement> = reply.path("announcements")
        .takeIf(JsonNode::isArray)
        ?.mapNotNull { runCatching { entry(it) }.getOrNull() }
        .orEmpty()

    private fun entry(node: JsonNode): Announcement? {
        if (!node.isObject) return null
        val id = node.path("id").asString("")
            .takeIf { runCatching { UUID.fromString(it) }.isSuccess && it.length == 36 } ?: return null
        val title = node.path("title").asString("").trim()
            .takeIf { it.isNotEmpty() && it.length <= MAX_TITLE } ?: return null
        val createdAt = node.path("createdAt").takeIf(JsonNode::isIntegralNumber)?.asLong()?.takeIf { it > 0 } ?: return null
        // The id is lowercased, kind defaults to news, and body defaults to an empty trimmed
        // string.
        return Announcement(id.lowercase(), node.path("kind").asString("news"), title, node.path("body").asString("").trim(), createdAt)
    }
}
