package com.altatix.cli.link

import com.altatix.agent.TerminalSessions
import com.altatix.agentreplay.AgentReplay

/**
 * Answers the agent's terminal session questions from the replay's records.
 */
class AgentReplayLink(private val replay: AgentReplay) : TerminalSessions {
    /**
     * Only the exact value "terminal" counts; any other origin, or none, gives false.
     */
    override fun inTerminal(provider: String, cliSessionId: String): Boolean =
        replay.drivenFrom(provider, cliSessionId) == "terminal"

    override fun recordingOf(provider: String, cliSessionId: String): String? =
        replay.recordingOf(provider, cliSessionId)
}
