/*
 * The agent contracts a chat turn calls: a page agent reporting progress as text, a scene agent
 * reporting through a SceneWatch, and the asks and results they pass.
 */
package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.canvas.model.BoardStory

/**
 * current is the chat's latest page html, null before any; conversation holds earlier messages as
 * "role: text" lines.
 */
data class PageAsk(val goal: String, val refs: List<String>, val model: String?, val thinking: String?, val current: String?, val conversation: List<String>)

/**
 * html may be null when no page came of the turn.
 */
data class PageMade(val html: String?, val title: String, val summary: String, val seenHeight: Int, val problems: List<String>)

/** Writes a chat's page; [observed] wraps the code tools so their use shows. */
interface PageAgent {
    suspend fun write(ask: PageAsk, observed: (List<AgentTool>) -> List<AgentTool>, progress: (String) -> Unit): PageMade
}

data class SceneAsk(val goal: String, val refs: List<String>, val conversation: List<String>, val model: String?, val thinking: String?)

data class SceneTold(val story: BoardStory?, val narrator: String, val summary: String, val problems: List<String>, val answer: String)

interface SceneAgent {
    suspend fun tell(ask: SceneAsk, watch: SceneWatch): SceneTold
}

/** Shows a running scene turn in its chat: the tools used, each draft and cast. */
class SceneWatch(private val tools: (List<AgentTool>) -> List<AgentTool>, private val show: (Any) -> Unit) {
    /**
     * Returns whatever the wrapper makes of the code tools.
     */
    fun observed(codeTools: List<AgentTool>) = tools(codeTools)

    /**
     * Drafts and cast scenes go through the same show, so each replaces the last one shown.
     */
    fun draft(script: SceneScript) = show(script)

    fun cast(scene: Scene) = show(scene)
}
