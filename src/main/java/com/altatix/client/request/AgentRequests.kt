/*
 * Request bodies for coding-agent sessions and their recorded replays. A session starts with an
 * AgentSendRequest that has a provider and no sessionId; later sends, decisions, settings,
 * steering and reverts name that sessionId. Replay requests star, stop, delete or clear
 * recordings. Every field has a default, so the shared mapper accepts bodies that leave fields
 * out.
 */
package com.altatix.client.request

data class AgentProviderRequest(val provider: String = "")

data class AgentSessionIdRequest(val sessionId: String = "")

/** One message to a coding agent; without [sessionId] it starts a session of [provider]. */
data class AgentSendRequest(
    val sessionId: String? = null,
    val provider: String? = null,
    val message: String = "",
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
)

/** How a provider's CLI is started: its command path, extra arguments and environment. */
data class AgentLaunchRequest(
    val provider: String = "",
    val command: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
)

/** The answer to a tool the agent asked leave to use. */
data class AgentDecisionRequest(val sessionId: String = "", val approvalId: String = "", val allow: Boolean = false)

/** Only the fields given change; they apply from the session's next turn. */
data class AgentSettingsRequest(val sessionId: String = "", val model: String? = null, val effort: String? = null, val mode: String? = null)

data class AgentSteerRequest(val sessionId: String = "", val message: String = "")

data class AgentRevertRequest(val sessionId: String = "", val turnId: String = "")

data class AgentConnectRequest(val recordingId: String = "")

/**
 * starred defaults to true, as stopped does below, so a body with only id sets the flag and false
 * must be sent to clear it.
 */
data class ReplayStarRequest(val id: String = "", val starred: Boolean = true)

data class ReplayStopRequest(val id: String = "", val stopped: Boolean = true)

data class ReplayDeleteRequest(val ids: List<String> = emptyList())

data class ReplayDeleteMatchingRequest(val agent: String? = null, val words: String? = null)

data class ReplayClearRequest(val all: Boolean = false)

/** Only the fields given change; a blank [source] goes back to the default folder. */
data class ReplaySettingsRequest(val alwaysConnect: Boolean? = null, val source: String? = null)
