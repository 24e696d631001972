/*
 * Holds the fixed prompt catalogue: five prompts, each a template body whose {{name}} and
 * {{name|default}} placeholders match its declared arguments. The bodies are built once, when the
 * object initializes, and gathered into ALL. WorkspaceMcpTools takes ALL as its default prompt
 * list and rewrites only the text after the bar in range placeholders. Any new range placeholder
 * must keep the {{range|...}} form for that rewrite to reach it.
 */
package com.altatix.cli.mcp

import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument

/**
 * The workflows WTFCode publishes, written against the tools it serves: each
 * one says which tool answers which question.
 */
internal object WtfcodePrompts {
    /**
     * One argument object is shared by fix_review, prove_my_change and explain_my_change. Unlike
     * target and error, it sets no required flag, so each body that uses it gives its own fallback
     * after the bar, such as "you just made".
     */
    private val range =
        McpPromptArgument(
            name = "range",
            description = "The change, as base..head (main..feature, HEAD..WORKTREE). Leave out for the range open in WTFCode's Code Review.",
        )

    /**
     * The body names the tools the client is told to call: review_comments, find_references,
     * describe_impact and find_tests. Renaming a served tool therefore means editing this text
     * too. The closing line leaves posting and confirming requirements to the person.
     */
    private val fixReview =
        McpPrompt(
            name = "fix_review",
            title = "Fix the review",
            description =
                "Fix what the reviewer left in WTFCode's Code Review: their comments, the AI review's they " +
                    "approved, and the requirements not met.",
            arguments = listOf(range),
            body =
                """
                Fix what the reviewer left in WTFCode's Code Review for {{range|the range open in Code Review}}.

                1. Read the comments with wtfcode's review_comments (give base and head from the range when one was named). Each has its file and lines, who raised it, and for a claimed break its evidence: the trigger, what should happen and what does, how to prove it.
                2. For each comment, open the lines it names and judge it. If it is right, fix it in the smallest change that does. If you think it is wrong, change nothing and say why, with the lines that show it.
                3. Before changing a function others call, check who calls it (find_references) and what the change reaches (describe_impact).
                4. Run the tests that cover what you touched (find_tests names them). If a comment came with evidence, make its trigger a test when you can.
                5. Report one line per comment id: fixed (and how), or not changed (and why). Then say the person can press Review again in WTFCode.

                Do not post to GitHub, and do not confirm requirements: those are the person's.
                """.trimIndent(),
        )

    /**
     * Step 2 lists the fields the client is told to give propose_requirements (when, before,
     * after, check) and asks for the whole list again on every retry. This text must change
     * whenever that tool's input does.
     */
    private val proveMyChange =
        McpPrompt(
            name = "prove_my_change",
            title = "Prove my change",
            description = "Say what your change must do as requirements WTFCode's review judges it against, then check each one.",
            arguments = listOf(range),
            body =
                """
                Prove what the change {{range|you just made}} does.

                1. Read it with wtfcode's read_change (its review cases), and read_code where a case needs the code.
                2. Write what it must do with propose_requirements: one behavior each, with when (concrete), before (what the code did; empty for something new), after (a result a person can see) and check (a command or a test). Add a kept requirement for the behavior next to the change that must not move. Fix what the answer flags and propose again with the whole list.
                3. Run each check you can. Report per requirement id: passed, failed (with what you saw), or not reached (and why).

                The person confirms the requirements in WTFCode's Code Review; you cannot, and must not say they are confirmed.
                """.trimIndent(),
        )

    /**
     * This is one of the two prompts without range. Its target is required and has no fallback
     * text, so the body reads correctly only when the client supplies it.
     */
    private val beforeYouEdit =
        McpPrompt(
            name = "before_you_edit",
            title = "Before you edit",
            description = "Before changing a function, class or file: who depends on it, what a change reaches, and the tests to run.",
            arguments =
                listOf(
                    McpPromptArgument(
                        name = "target",
                        description = "The function, class or file you are about to change.",
                        required = true,
                    ),
                ),
            body =
                """
                Before changing {{target}}, find out what depends on it, with WTFCode's index rather than grep.

                1. Find it (find_symbol, or search_code for a file) and read it (read_code with its symbol_id).
                2. Who calls it and what it calls: find_references. What a change to it reaches, up to three calls away: describe_impact.
                3. Which tests exercise it: find_tests.
                4. Say the blast radius in a few lines: the callers that would see a change, the modules it crosses, and the tests to run after. Then make the change, keeping those callers working.
                """.trimIndent(),
        )

    /**
     * Unlike fix_review, this prompt asks for no edits. Step 3 asks for "may" wherever a call is
     * only a static possibility, which matches the statically built call graph the instructions
     * describe.
     */
    private val explainMyChange =
        McpPrompt(
            name = "explain_my_change",
            title = "Explain my change",
            description = "Explain a change for the person reviewing it: what it intends, what it reaches, its risks and its tests.",
            arguments = listOf(range),
            body =
                """
                Explain the change {{range|you just made}} for the person who will review it.

                1. Read it with wtfcode's read_change, and what it reaches with describe_impact.
                2. Write, briefly: what it is for (one sentence); what it changes, in the order a reviewer should read it, each with file:line; what it reaches beyond the files changed; the risks (behavior that moved, a caller that may break, a case not covered); and the tests that cover it (find_tests) and the ones missing.
                3. Say only what the code shows. Where a call is a static possibility rather than a certainty, say "may".
                """.trimIndent(),
        )

    /**
     * The error placeholder stands in a paragraph of its own. A multi-line stack trace is
     * therefore pasted whole between the opening sentence and the numbered steps.
     */
    private val investigateError =
        McpPrompt(
            name = "investigate_error",
            title = "Investigate an error",
            description = "Find the cause of an error from its message or stack trace, with the evidence, then the fix.",
            arguments =
                listOf(
                    McpPromptArgument(
                        name = "error",
                        description = "The error message or stack trace.",
                        required = true,
                    ),
                ),
            body =
                """
                Find the cause of this error:

                {{error}}

                1. Find where it is raised: the frames of the stack trace, or search_code and find_symbol for the message's words.
                2. Find the paths that reach it: find_references on the function that raises it, connection_path from an entry point when one is clear.
                3. Check what changed near it: read_change on the recent change.
                4. Say the cause with its evidence (file:line, the value or the call that makes it happen), then the fix. If you cannot tell from the code, say what to log or run to find out.
                """.trimIndent(),
        )

    /**
     * ALL is the object's only public member. A prompt built above but left out of this list is
     * never published, and prompts() maps the entries in this order.
     */
    val ALL: List<McpPrompt> =
        listOf(
            fixReview,
            proveMyChange,
            beforeYouEdit,
            explainMyChange,
            investigateError,
        )
}
