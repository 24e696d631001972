package com.altatix.cli

import com.altatix.ai.agent.AgentTool

/** Provides director tools for route explanations. */
internal class ExplainRoutesTools(private val app: App) : () -> List<AgentTool> {
    /**
     * Asks the app for director tools on every call and keeps no list.
     */
    override operator fun invoke(): List<AgentTool> = app.directorTools()
}
