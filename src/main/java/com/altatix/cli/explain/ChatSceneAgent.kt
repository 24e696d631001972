package com.altatix.cli.explain

import com.altatix.ai.agent.AgentTool
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.SceneDirector
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.chat.SceneAgent
import com.altatix.supercanvas.chat.SceneAsk
import com.altatix.supercanvas.chat.SceneTold
import com.altatix.supercanvas.chat.SceneWatch

/**
 * Tells a story from the chat loop: the director writes a scene while its drafts and casts are
 * reported to the running [watch], with [lines] handed through to it.
 */
class ChatSceneAgent(
    private val director: SceneDirector,
    private val codeTools: () -> List<AgentTool>,
    private val lines: suspend (String) -> Int,
) : SceneAgent {

    override suspend fun tell(ask: SceneAsk, watch: SceneWatch): SceneTold {
        // The pointed-at references and the earlier chat, each only when there is some.
        val context = listOfNotNull(
            ask.refs.takeIf { it.isNotEmpty() }?.let { "The reader pointed at: ${it.joinToString()}." },
            ask.conversation.takeIf { it.isNotEmpty() }?.joinToString("\n", "Earlier in this chat, oldest first:\n") {
                "- $it"
            },
        ).joinToString("\n\n")
        // Blank when there are neither refs nor conversation. Refs [a, b] and conversation [x]
        // give "The reader pointed at: a, b." plus a blank line, then "Earlier in this chat,
        // oldest first:" and "- x".
        val request = DirectorRequest(
            goal = ask.goal,
            mode = DirectorMode.WRITE,
            context = context,
            model = ask.model,
            thinking = ask.thinking,
        )
        // Tools are wrapped by the watch, and drafts and casts go to it as the director reports
        // them.
        val result = director.direct(
            request = request,
            tools = watch.observed(codeTools()),
            symbolExists = lines,
            view = watch::draft,
            cast = watch::cast,
        )
        // Without a script, no story is made and the narrator is empty, but the summary, problems
        // and answer still come back.
        val script = result.script?.let { BoardStory(it, emptyList(), result.summary, result.view.id, result.why) }
        return SceneTold(script, narrator = result.script?.title.orEmpty(), summary = result.summary, problems = result.problems, answer = result.answer)
    }
}
