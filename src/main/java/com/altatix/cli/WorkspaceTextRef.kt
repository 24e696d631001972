/*
 * Adapts App.workspaceText into a suspend (String) -> String function value.
 */
package com.altatix.cli

private class WorkspaceTextRef(private val app: App) : suspend (String) -> String {
    override suspend fun invoke(path: String): String = app.workspaceText(path)
}
