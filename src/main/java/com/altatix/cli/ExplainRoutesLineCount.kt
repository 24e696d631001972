package com.altatix.cli

/** Counts the lines of a cited file or declaration. */
internal class ExplainRoutesLineCount(private val app: App) : suspend (String) -> Int {
    /**
     * Counting rules belong to app.lineCount, and the citation is passed through unchanged.
     */
    override suspend operator fun invoke(cited: String): Int = app.lineCount(cited)
}
