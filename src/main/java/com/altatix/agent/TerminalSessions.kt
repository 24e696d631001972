/*
 * The lookup `AgentManager` uses to learn whether a CLI session continues in a terminal, and its
 * recording id.
 */
package com.altatix.agent

/** What the recordings know of a CLI session: whether it goes on in a terminal, and its recording. */
interface TerminalSessions {
    fun inTerminal(provider: String, cliSessionId: String): Boolean

    fun recordingOf(provider: String, cliSessionId: String): String?
}
