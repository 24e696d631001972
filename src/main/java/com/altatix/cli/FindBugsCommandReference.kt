package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsTool

/**
 * [FindBugsTool.command] as a suspending function reference that yields the tool's command.
 */
private class FindBugsCommandReference(private val receiver: Any?) :
    suspend () -> String {
    /**
     * An arity of 1 counts only the continuation, since command takes no other argument.
     */
    override suspend fun invoke(): String = (receiver as FindBugsTool).command()
}
