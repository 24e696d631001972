package com.altatix.cli

/**
 * [App.lineCount] as a suspending function reference: the lines of a cited file or declaration.
 */
private class LineCountReference(private val app: App) :
    suspend (String) -> Int {
    override suspend fun invoke(cited: String): Int = app.lineCount(cited)
}
