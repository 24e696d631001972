/*
 * Builds the tools a model may call over the open folder, each with a JSON object schema and a
 * handler whose result is written as JSON. Most tools take one string argument, which is read from
 * the call's arguments as an empty string when it is missing. The handlers hand that argument to
 * the workspace index, the code map, the change reader, the review drafts or the find-bugs
 * requirements. A handler that returns null answers Nothing found.
 */
package com.altatix.cli

import com.altatix.ai.agent.AgentTool
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** The open folder's index as tools a model may call: the ones WTFCode's MCP instructions and prompts name. */
internal fun App.workspaceTools(): List<AgentTool> {
    // With needed false the argument is left out of required, so a model may call the tool without
    // it and the handler receives an empty string.
    fun tool(name: String, title: String, description: String, argument: String, about: String, needed: Boolean = true, run: suspend (String) -> Any?) =
        AgentTool(name, title, description, JsonObjectSchema.builder().addStringProperty(argument, about).required(listOfNotNull(argument.takeIf { needed })).build()) { arguments ->
            Json.write(run(arguments.path(argument).asString("")) ?: "Nothing found.")
        }
    // A range as base..head: a side left out is git's suggestion, WORKTREE the files on disk.
    fun ends(range: String) = range.substringBefore("..").ifBlank { null } to range.substringAfter("..", "").takeIf { it.isNotBlank() && it != "WORKTREE" }
    // As ends splits it: main..feature gives main and feature, and HEAD..WORKTREE gives HEAD and
    // null. An empty range gives null and null, so the change reader picks the suggestion, and a
    // range without .. becomes the base alone.
    val range = "The change as base..head (main..feature, HEAD..WORKTREE); leave out for the one git suggests"
    // find_tests keeps code-map file links that point at the path from files whose category is
    // test; connection_path splits its argument at the first .., so a.kt..b.kt joins a.kt to b.kt.
    return listOf(
        tool("search_code", "Search code", "The pieces of code that best match some words.", "query", "What to look for") { workspace.search(it, 8) },
        tool("find_symbol", "Find symbol", "Functions and classes of a name, with their symbol_id.", "name", "The name or part of it") { workspace.symbols(it, 20, null) },
        tool("read_code", "Read code", "The code of a symbol.", "symbol_id", "A symbol_id from find_symbol") { workspace.code(it) },
        tool("find_references", "Find references", "Who calls a symbol and what it calls.", "symbol_id", "A symbol_id from find_symbol") { workspace.references(it) },
        tool("describe_impact", "Describe impact", "What calls a function, directly or through others: the files, functions and modules a change to it reaches.", "symbol_id", "A symbol_id from find_symbol") { codemap.impactOf(it) },
        tool("find_tests", "Find tests", "The test files that call into a file.", "path", "A file of the folder") { path -> codemap.current().let { map -> map.fileLinks.filter { it.to == path && map.files[it.from]?.category == "test" }.map { it.from } } },
        AgentTool("describe_architecture", "Describe architecture", "What the codebase is: its description, languages, files, modules and guides.", JsonObjectSchema.builder().build()) { Json.write(codemap.overview()) },
        AgentTool("describe_start_here", "Describe start here", "Where to start reading: the readme, the entry points and the largest modules.", JsonObjectSchema.builder().build()) { Json.write(codemap.start()) },
        tool("connection_path", "Connection path", "The shortest chain of calls, either way, that joins two files.", "files", "Two files of the folder, as from..to") { codemap.path(it.substringBefore(".."), it.substringAfter("..")) },
        tool("read_change", "Read change", "The files and commits a change makes.", "range", range, needed = false) { ends(it).let { (base, head) -> changes.review(base, head) } },
        tool("review_comments", "Review comments", "The comments of WTFCode's Code Review on a change, with their files and lines.", "range", range, needed = false) { ends(it).let { (base, head) -> codeReview.drafts.draft(base, head)?.comments } },
        tool("propose_requirements", "Propose requirements", "Keeps what the app is meant to do, for the person to confirm.", "requirements", "One behavior a line: when, before, after and check") { findBugs.requirements?.addText(workspace.root!!, it, null) },
    )
}
