/*
 * Values of the Slack view: messages, the connection status with watched channels and keywords,
 * channels with membership, an inbox that may be cached, a page of a channel or thread with a
 * nullable next, and a written brief with its count.
 */
package com.altatix.client.response.slack

/** One Slack message; [at] is its time in epoch milliseconds, [thread] the ts of its thread when in one. */
data class SlackMessage(
    val channel: String = "",
    val ts: String = "",
    val user: String = "",
    val text: String = "",
    val thread: String? = null,
    val replies: Int = 0,
    val at: Long = 0,
)

data class SlackStatus(
    val connected: Boolean,
    val team: String?,
    val user: String?,
    val channels: List<String>,
    val keywords: List<String>,
    val seenAt: Long,
)

data class SlackChannel(val id: String, val name: String, val member: Boolean)

data class SlackInbox(val at: Long, val cached: Boolean, val items: List<SlackMessage>)

data class SlackConversation(val channel: String, val thread: String?, val messages: List<SlackMessage>, val next: String?, val at: Long)

data class SlackBrief(val text: String, val count: Int)
