package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStep

/** A recorded CLI session handed to the agent tab: [agentTab] is the agent session that drives it, if any. */
data class ReplayHandover(
    val agentTab: String?,
    val sessionId: String,
    val recording: ReplayRecordingResponse,
    val model: String?,
    val steps: List<ReplayStep>,
)
