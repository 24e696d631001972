package com.altatix.cli

/** chat's project setup: runs the project's setup and returns its web part. */
internal class ChatTestSetup(private val app: App) : suspend (String) -> String {
    /**
     * Only the web part of the setup result reaches the caller.
     */
    override suspend fun invoke(projectId: String): String = app.testSetup.setup(projectId).web
}
