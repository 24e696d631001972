/*
 * Supplies the agent tools that app.directorTools returns, fetched anew on each call.
 */
package com.altatix.cli

import com.altatix.ai.agent.AgentTool

class AppPagesDirectorTools(
    private val app: App,
) {
    operator fun invoke(): List<AgentTool> = app.directorTools()
}
