package com.altatix.cli

class AppPageNotesChecked(
    private val app: App,
) {
    /**
     * Counts lines through app.lineCount using only the title; no root needed.
     */
    suspend operator fun invoke(title: String): Int = app.lineCount(title)
}
