package com.altatix.cli

/**
 * [App.lineCount] as a suspending function reference that counts the lines of a text.
 */
private class LineCountReference(private val receiver: Any?) :
    suspend (String) -> Int {
    /**
     * The declared arity 2 covers the text and the continuation; the receiver cast happens on
     * every call.
     */
    override suspend fun invoke(p0: String): Int = (receiver as App).lineCount(p0)
}
