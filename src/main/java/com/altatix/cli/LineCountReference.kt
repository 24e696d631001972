package com.altatix.cli

/**
 * [App.lineCount] as a suspending function reference that counts the lines of a text.
 */
private class LineCountReference(private val app: App) :
    suspend (String) -> Int {
    override suspend fun invoke(cited: String): Int = app.lineCount(cited)
}
