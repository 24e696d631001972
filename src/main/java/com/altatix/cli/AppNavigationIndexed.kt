/*
 * Answers whether a workspace root is indexed, delegating to app.workspace.isIndexed.
 */
package com.altatix.cli

class AppNavigationIndexed(
    private val app: App,
) {
    suspend operator fun invoke(root: String): Boolean = app.workspace.isIndexed(root)
}
