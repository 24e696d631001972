/*
 * Request bodies for the AI assistant: provider key and preferences, chat turns with attachments,
 * stopping a turn, memory notes, and review questions about a change.
 */
package com.altatix.client.request

/**
 * provider defaults to an empty string and model to null, so a body with only apiKey names
 * neither.
 */
data class AiKeyRequest(val apiKey: String = "", val model: String? = null, val provider: String = "")

/** Only the fields given change; a blank endpoint clears it. */
data class AiPreferencesRequest(
    val model: String? = null,
    val thinking: String? = null,
    val provider: String? = null,
    val endpoint: String? = null,
)

/** One question to the assistant; without [conversationId] it starts a conversation. */
data class ChatRequest(
    val message: String = "",
    val conversationId: String? = null,
    val model: String? = null,
    val thinking: String? = null,
    val files: List<MediaAttachment> = emptyList(),
)

data class ConversationIdRequest(val id: String = "")

data class TurnStopRequest(val turnId: String = "")

data class MemoryRequest(val text: String = "")

data class MemoryIdRequest(val id: String = "")

/** The change under review, for the questions a reviewer should ask of it. */
data class ReviewContextRequest(
    val title: String = "",
    val description: String = "",
    val diff: String = "",
    val files: List<String> = emptyList(),
)
