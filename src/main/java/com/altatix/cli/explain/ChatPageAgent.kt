package com.altatix.cli.explain

import com.altatix.ai.agent.AgentTool
import com.altatix.explainer.ExplainRequest
import com.altatix.explainer.ExplainerAgent
import com.altatix.supercanvas.chat.PageAgent
import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.PageMade
import java.util.concurrent.atomic.AtomicInteger

/**
 * The page half of the chat loop: the same [ExplainerAgent.write] the Explainer tab calls. A page asked
 * from chat stands by itself and fills the view; each `write_page` the editor lands is reported as
 * progress.
 */
class ChatPageAgent(
    private val explainer: () -> ExplainerAgent,
    private val codeTools: () -> List<AgentTool>,
) : PageAgent {

    // The references, when the reader pointed at some, are named in the context to be read first.
    override suspend fun write(
        ask: PageAsk,
        observed: (List<AgentTool>) -> List<AgentTool>,
        progress: (String) -> Unit,
    ): PageMade {
        // Every context says the page stands alone and fills the view. References are named, and
        // read first, only when the reader pointed at some.
        val context = if (ask.refs.isEmpty()) {
            "Asked from Explainer: the page stands by itself, filling the view."
        } else {
            "Asked from Explainer: the page stands by itself, filling the view. The reader pointed at: " +
                ask.refs.joinToString() + ". Read these first."
        }
        // Counts every write_page read across callback calls, so the progress text can tell the
        // first write from later fixes.
        val written = AtomicInteger()
        val request = ExplainRequest(
            goal = ask.goal,
            viewDescription = context,
            model = ask.model,
            thinking = ask.thinking,
            currentPage = ask.current,
            conversation = ask.conversation,
        )
        val result = explainer().write(request, observed(codeTools())) { read ->
            if (read.tool == "write_page") {
                val n = written.incrementAndGet()
                // Every write after the first counts as a fix: n=1 gives "Written", n=2 gives "1
                // fix", and n=3 gives "2 fixes".
                progress(if (n == 1) "Written; checking it in a browser" else "Written again (${n - 1} fix${if (n == 2) "" else "es"}); checking it")
            }
        }
        // With no page, html stays null and the title is empty. The summary falls back to the
        // page's when the result's is blank, and seenHeight is 0 when nothing was seen.
        return PageMade(
            html = result.page?.html,
            title = result.page?.title.orEmpty(),
            summary = result.summary.ifBlank { result.page?.summary.orEmpty() },
            seenHeight = result.seen?.height ?: 0,
            problems = result.problems,
        )
    }
}
