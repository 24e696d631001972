package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsTool

/**
 * [FindBugsTool.command] as a suspending function reference that yields the tool's command.
 */
private class FindBugsCommandReference(private val tool: FindBugsTool) :
    suspend () -> String {
    override suspend fun invoke(): String = tool.command()
}
