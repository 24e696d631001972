/*
 * Request bodies for Slack: connect with a token, choose channels and keywords, mark a time as
 * seen, and send SlackMessage lists to be briefed.
 */
package com.altatix.client.request.slack

import com.altatix.client.response.slack.SlackMessage

data class SlackConnectRequest(val token: String = "")

data class SlackSettingsRequest(val channels: List<String> = emptyList(), val keywords: List<String> = emptyList())

data class SlackSeenRequest(val at: Long = 0)

data class SlackConversationBriefRequest(val channel: String = "", val thread: String? = null, val messages: List<SlackMessage> = emptyList())

/** The inbox items read since [readAt], to be briefed. */
data class SlackBriefRequest(val readAt: Long = 0, val items: List<SlackMessage> = emptyList())
