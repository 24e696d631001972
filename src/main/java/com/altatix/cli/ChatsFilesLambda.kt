/*
 * Suspending function that returns only the file list from the app workspace's tree.
 */
package com.altatix.cli

private class ChatsFilesLambda(private val app: App) : suspend () -> List<String> {
  override suspend fun invoke(): List<String> = app.workspace.tree().files
}
