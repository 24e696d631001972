package com.altatix.cli

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [App.lineCount] as a suspending function reference that counts the lines of a text.
 */
private class LineCountReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        App::class.java,
        "lineCount",
        "lineCount(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (String) -> Int {
    /**
     * The declared arity 2 covers the text and the continuation; the receiver cast happens on
     * every call.
     */
    override suspend fun invoke(p0: String): Int = (receiver as App).lineCount(p0)
}
