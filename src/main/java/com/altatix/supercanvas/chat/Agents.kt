package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool

data class PageAsk(
    val goal: String,
    val refs: List<String>,
    val model: String?,
    val thinking: String?,
    val current: String?,
    val conversation: List<String>,
)

data class PageMade(val html: String?, val title: String, val summary: String, val seenHeight: Int, val problems: List<String>)

/** Writes a page for a chat; [observed] wraps the code tools so their use shows, [progress] tells how it goes. */
interface PageAgent {
    suspend fun write(ask: PageAsk, observed: (List<AgentTool>) -> List<AgentTool>, progress: (String) -> Unit): PageMade
}
