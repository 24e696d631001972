package com.altatix.cli

class AppPageNotesChecked(
    private val app: App,
) {
    /**
     * Counts a cited note's lines through app.lineCount; no root needed.
     */
    suspend operator fun invoke(cited: String): Int = app.lineCount(cited)
}
