package com.altatix.cli

/** Counts the lines of a script. */
internal class ExplainRoutesLineCount(private val app: App) : suspend (String) -> Int {
    /**
     * Counting rules belong to app.lineCount, and the script is passed through unchanged.
     */
    override suspend operator fun invoke(script: String): Int = app.lineCount(script)
}
