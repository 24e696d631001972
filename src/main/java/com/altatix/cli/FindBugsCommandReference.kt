package com.altatix.cli

import com.altatix.cli.findbugs.FindBugsTool

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [FindBugsTool.command] as a suspending function reference that yields the tool's command.
 */
private class FindBugsCommandReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        FindBugsTool::class.java,
        "command",
        "command(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend () -> String {
    /**
     * An arity of 1 counts only the continuation, since command takes no other argument.
     */
    override suspend fun invoke(): String = (receiver as FindBugsTool).command()
}
