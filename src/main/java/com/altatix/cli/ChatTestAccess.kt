package com.altatix.cli

import com.altatix.testpilot.TestAccess

/** chat's access: the project's test access for the given origin. */
internal class ChatTestAccess(private val app: App) : suspend (String, String) -> TestAccess {
    /**
     * Arguments pass straight through in order: project id first, then origin.
     */
    override suspend fun invoke(projectId: String, origin: String): TestAccess =
        app.testSetup.access(projectId, origin)
}
