/*
 * Fetches a page's notes within a root, passing both arguments to app.pageNotes.
 */
package com.altatix.cli

class AppPagesNotes(
    private val app: App,
) {
    suspend operator fun invoke(root: String, title: String): List<String> = app.pageNotes(root, title)
}
